// Stand-in for the game's native image: an ARGB pixel buffer that can decode a PNG and must be closed.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored and the pixels always start zeroed, whereas the game's image with false
     * takes uninitialised native memory.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] png) throws IOException {
        return read(new ByteArrayInputStream(png));
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return open()[index(x, y)]; }

    public void setPixel(int x, int y, int argb) {
        open()[index(x, y)] = argb;
    }

    /** A row-major copy of the pixels as ARGB. */
    public int[] getPixels() { return open().clone(); }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] open() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside " + width + "x" + height);
        }
        return y * width + x;
    }
}
