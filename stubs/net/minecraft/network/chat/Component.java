// Stand-in for the game's text component: literal text, or a translation key looked up in the en_us language files.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> language;

    private final String key;
    private final String text;
    private final Object[] args;

    private Component(String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, null, args.clone());
    }

    public static Component literal(String text) {
        return new Component(null, text, new Object[0]);
    }

    /** The text: a literal as is; a key's translation with {@code %s} / {@code %1$s} filled in, or the key itself. */
    public String getString() {
        String format = key == null ? null : language().get(key);
        if (format == null) {
            return key == null ? text : key;
        }
        Matcher m = ARG.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String piece = "%";
            if (m.group(2).equals("s")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = i >= 0 && i < args.length ? args[i] : m.group();
                piece = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(piece));
        }
        return m.appendTail(out).toString();
    }

    /**
     * Gives the resolved text, whereas the game's toString shows the component's structure, not
     * its text.
     */
    @Override
    public String toString() { return getString(); }

    /** The game's own keys, then each assets/NAMESPACE/lang/en_us.json in the classpath's folders; read once. */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            // Builds in just one of the game's keys, whereas the game loads its full en_us
            // translations.
            Map<String, String> table = new HashMap<>(Map.of("gui.cancel", "Cancel"));
            try {
                for (URL assets : Collections.list(Component.class.getClassLoader().getResources("assets"))) {
                    // Reads only directory classpath entries and skips assets inside jars, unlike
                    // the game, which loads language files from packaged resources too.
                    if (!assets.getProtocol().equals("file")) continue;
                    try (Stream<Path> namespaces = Files.list(Path.of(assets.toURI()))) {
                        for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                            try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                                    table.put(e.getKey(), e.getValue().getAsString());
                                }
                            }
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new UncheckedIOException(new IOException("Cannot read the language files", e));
            }
            language = table;
        }
        return language;
    }
}
