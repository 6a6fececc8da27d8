// Stand-in for the game's renderer: paints a simple moving world into the window's frame, then the HUD unless hidden.
package net.minecraft.client.renderer;

import java.util.Arrays;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class GameRenderer {
    private final Minecraft minecraft;
    private int frame;
    private GuiGraphicsExtractor lastGui;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** One frame: a sky gradient over grass and dirt, and a stone block that moves 8 px a frame along the horizon. */
    public void render(float partialTick) {
        RenderTarget target = minecraft.getMainRenderTarget();
        int w = target.width;
        int h = target.height;
        int horizon = h * 2 / 3;
        for (int y = 0; y < h; y++) {
            int argb;
            if (y < horizon) {
                argb = 0xFF_0000FF | (120 + 80 * y / horizon) << 16 | (168 + 56 * y / horizon) << 8;
            } else {
                argb = y < horizon + Math.max(1, h / 40) ? 0xFF_5B8C32 : 0xFF_7A5230;
            }
            Arrays.fill(target.pixels, y * w, (y + 1) * w, argb);
        }
        int size = Math.max(1, h / 6);
        int blockX = frame * 8 % Math.max(1, w - size);
        for (int y = Math.max(0, horizon - size); y < horizon; y++) {
            Arrays.fill(target.pixels, y * w + blockX, y * w + Math.min(w, blockX + size), 0xFF_808080);
        }
        frame++;

        lastGui = null;
        if (!minecraft.options.hideGui) {
            lastGui = new GuiGraphicsExtractor(minecraft.guiWidth(), minecraft.guiHeight());
            minecraft.gui.render(lastGui, partialTick);
        }
    }

    /** The GUI drawn on the last frame, or null when the GUI was hidden on it. */
    public GuiGraphicsExtractor lastGui() { return lastGui; }
}
