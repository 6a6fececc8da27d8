// Stand-in for the game's GUI draw list: records each fill and text call so the host and tests can read what was drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    /** One draw call; {@code text} is null for a fill. */
    public record Call(String kind, int x, int y, int right, int bottom, int argb, String text) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final List<Call> calls = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        calls.add(new Call("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), argb, null));
    }

    /**
     * The shadow flag is ignored and one call is recorded, whereas the game draws a shadow under
     * the text when the flag is true.
     */
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        String s = text.getString();
        calls.add(new Call("text", x, y, x + font.width(s), y + font.lineHeight, argb, s));
    }

    public void centeredText(Font font, Component text, int centreX, int y, int argb) {
        text(font, text, centreX - font.width(text) / 2, y, argb, true);
    }

    public List<Call> calls() { return Collections.unmodifiableList(calls); }
    public List<String> texts() { return calls.stream().filter(c -> c.text() != null).map(Call::text).toList(); }
}
