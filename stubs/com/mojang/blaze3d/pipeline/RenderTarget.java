// Stand-in for the game's framebuffer: the frame's pixels, as ARGB in rows from the top.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public final int width;
    public final int height;
    /** Filled by the stand-in renderer each frame. */
    public final int[] pixels;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        // This target keeps its pixels in a heap array; the game's target holds GPU textures and
        // has no pixel array.
        this.pixels = new int[width * height];
    }
}
