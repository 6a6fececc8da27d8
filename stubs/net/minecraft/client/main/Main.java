// Stand-in for the game's launcher and the Fabric loader: starts the client with the mod, calls its mixin hooks, runs a scripted session.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.cyvinor.voxelcam.client.VoxelCamClient;
import com.cyvinor.voxelcam.client.screenshot.BossBarSignal;
import com.cyvinor.voxelcam.client.screenshot.CaptureStatusHud;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class Main {
    private static final String USAGE = "frames N [MS], press KEY, boss add|dying|remove NAME, boss progress NAME P,"
            + " boss rename OLD -> NEW, sleep MS, quit";

    public static void main(String[] args) {
        // The first argument is the game directory, whereas the game's launcher takes it from a
        // --gameDir option.
        File gameDirectory = new File(args.length > 0 ? args[0] : System.getProperty("user.dir"));
        gameDirectory.mkdirs();
        Minecraft client = start(gameDirectory, 854, 480);
        run(client, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                new PrintStream(System.out, true, StandardCharsets.UTF_8));
    }

    /** Makes the client and its level, then starts the mod's client entrypoint as the loader does. */
    public static Minecraft start(File gameDirectory, int width, int height) {
        Minecraft client = new Minecraft(gameDirectory, width, height);
        client.level = new ClientLevel();
        JsonObject mod;
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the classpath");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only the first client entrypoint runs, and only as a plain class name; the Fabric loader
        // runs every listed entrypoint and accepts other notations too.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        try {
            Class.forName(entrypoint).asSubclass(ClientModInitializer.class)
                    .getDeclaredConstructor().newInstance().onInitializeClient();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start " + entrypoint, e);
        }
        System.out.println("Loaded " + mod.get("id").getAsString() + " " + mod.get("version").getAsString() + ": " + entrypoint);
        // Mixin configs are only listed, not applied: frame and send call the hooks by hand, where
        // the loader would weave them into the game's classes.
        for (JsonElement config : mod.has("mixins") ? mod.getAsJsonArray("mixins") : List.<JsonElement>of()) {
            System.out.println("Mixins: " + config.getAsString() + " (woven by the host: it calls their hooks)");
        }
        return client;
    }

    /**
     * One frame, calling the mod's hooks where its mixins inject (GameRendererMixin at the head and tail of the
     * render, GuiMixin at the tail of the HUD); returns the frame's GUI, or null when it was hidden.
     */
    public static GuiGraphicsExtractor frame(Minecraft client) {
        VoxelCamClient.beforeFrame();
        client.gameRenderer.render(1.0F);
        GuiGraphicsExtractor graphics = client.gameRenderer.lastGui();
        if (graphics != null) CaptureStatusHud.extractRenderState(graphics);
        VoxelCamClient.afterFrame();
        return graphics;
    }

    /** Runs one command a line until quit or the end of input; a bad line prints an error and the session goes on. */
    public static void run(Minecraft client, BufferedReader in, PrintStream out) {
        Map<String, BossEvent> bars = new HashMap<>();
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                if (line.equals("quit")) return;
                try {
                    command(client, bars, line, out);
                } catch (IllegalArgumentException e) {
                    out.println("error: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void command(Minecraft client, Map<String, BossEvent> bars, String line, PrintStream out) {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).strip();
        switch (w[0]) {
            // Unlike the game's own loop, frames run only on a frames line, N of them MS apart (50
            // by default), and only the last frame's HUD texts are printed.
            case "frames" -> {
                int count = w.length > 1 ? number(w[1]) : 0;
                if (count < 1 || w.length > 3) throw new IllegalArgumentException("usage: frames N [MS], N at least 1");
                int millis = w.length > 2 ? number(w[2]) : 50;
                GuiGraphicsExtractor graphics = frame(client);
                for (int i = 1; i < count; i++) {
                    sleep(millis);
                    graphics = frame(client);
                }
                List<String> texts = graphics == null ? List.of("(GUI hidden on this frame)") : graphics.texts();
                (texts.isEmpty() ? List.of("(nothing drawn)") : texts).forEach(t -> out.println("  hud: " + t));
            }
            case "press" -> {
                KeyMapping key = KeyMapping.byName(rest);
                if (key == null) throw new IllegalArgumentException("no key mapping named '" + rest + "'");
                key.click();
            }
            // Bars are kept by their current name so that progress, rename and remove can find
            // them. Their packets are built here from the script, where in the game a server would
            // send them.
            case "boss" -> boss(client, bars, w.length > 1 ? w[1] : "", rest.substring(w.length > 1 ? w[1].length() : 0).strip());
            case "sleep" -> sleep(number(rest));
            default -> throw new IllegalArgumentException("unknown command '" + w[0] + "'; " + USAGE);
        }
    }

    private static void boss(Minecraft client, Map<String, BossEvent> bars, String op, String name) {
        if (name.isEmpty()) throw new IllegalArgumentException("no NAME; " + USAGE);
        switch (op) {
            case "add" -> {
                if (bars.containsKey(name)) throw new IllegalArgumentException("a bar '" + name + "' exists");
                BossEvent bar = new BossEvent(UUID.randomUUID(), Component.literal(name),
                        BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
                bars.put(name, bar);
                send(client, ClientboundBossEventPacket.createAddPacket(bar));
            }
            case "progress" -> {
                int space = name.lastIndexOf(' ');
                float p;
                try {
                    p = Float.parseFloat(name.substring(space + 1));
                } catch (NumberFormatException e) {
                    p = Float.NaN;
                }
                if (space < 0 || !(p >= 0 && p <= 1)) throw new IllegalArgumentException("usage: boss progress NAME P, P from 0 to 1");
                BossEvent bar = bar(bars, name.substring(0, space).strip());
                bar.setProgress(p);
                send(client, ClientboundBossEventPacket.createUpdateProgressPacket(bar));
            }
            case "rename" -> {
                String[] names = name.split(" -> ", 2);
                if (names.length < 2 || names[1].isBlank()) throw new IllegalArgumentException("usage: boss rename OLD -> NEW");
                BossEvent bar = bar(bars, names[0].strip());
                bars.remove(names[0].strip());
                bars.put(names[1].strip(), bar);
                bar.setName(Component.literal(names[1].strip()));
                send(client, ClientboundBossEventPacket.createUpdateNamePacket(bar));
            }
            case "dying" -> client.level.addEntity(new LivingEntity(Component.literal(name), 0.0F));
            case "remove" -> {
                send(client, ClientboundBossEventPacket.createRemovePacket(bar(bars, name).getId()));
                bars.remove(name);
                // With the bar gone, the dead bodies of that name leave the level too.
                for (Entity e : client.level.entitiesForRendering()) {
                    if (e instanceof LivingEntity l && l.isDeadOrDying() && name.equals(e.getName().getString())) {
                        client.level.removeEntity(e);
                    }
                }
            }
            default -> throw new IllegalArgumentException("unknown boss command '" + op + "'; " + USAGE);
        }
    }

    private static BossEvent bar(Map<String, BossEvent> bars, String name) {
        BossEvent bar = bars.get(name);
        if (bar == null) throw new IllegalArgumentException("no bar named '" + name + "'");
        return bar;
    }

    /** Delivers a packet to the game, then to the mod's hook at the tail of its handling (ClientPacketListenerMixin). */
    private static void send(Minecraft client, ClientboundBossEventPacket packet) {
        client.getConnection().handleBossUpdate(packet);
        BossBarSignal.observe(packet);
    }

    private static int number(String text) {
        if (!text.matches("\\d{1,9}")) throw new IllegalArgumentException("not a number: '" + text + "'");
        return Integer.parseInt(text);
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
