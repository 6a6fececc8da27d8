// Stand-in for the game's key binding: registered by name, counting presses until they are consumed.
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private int clickCount;

    /**
     * keyCode and category are ignored here: presses come only from click, not from the keyboard
     * as in the game.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        ALL.put(name, this);
    }

    /** The mapping registered under {@code name}, or null. */
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public String getName() { return name; }

    /** Takes one pending press: true if there was one. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** One press of the key. */
    public synchronized void click() {
        clickCount++;
    }
}
