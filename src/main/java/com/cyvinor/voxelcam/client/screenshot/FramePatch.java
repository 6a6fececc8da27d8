package com.cyvinor.voxelcam.client.screenshot;

/// A rectangular patch of ARGB pixels placed at ([#x], [#y]) on a frame, for
/// example the part of a frame that changed since the previous one.
public record FramePatch(int x, int y, int width, int height, int[] pixels) {
    /// A patch covering a whole `width`x`height` frame.
    public static FramePatch whole(int[] argb, int width, int height) {
        return new FramePatch(0, 0, width, height, argb);
    }

    /// The changed rectangle between two same-size frames: the bounding box of the
    /// differing pixels, its origin rounded down to even coordinates, with pixels
    /// that are identical in both frames set to zero (transparent). Identical frames
    /// yield a single transparent pixel at the origin.
    public static FramePatch between(int[] before, int[] after, int width, int height) {
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                if (before[row + x] != after[row + x]) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    // Rows are scanned top to bottom, so the latest differing row is always the
                    // largest y.
                    maxY = y;
                }
            }
        }
        // There are no differences, so a blank 1x1 patch is returned instead of an empty one.
        if (maxX < 0) return new FramePatch(0, 0, 1, 1, new int[]{0});
        // Even-align the origin; the far edge stays at the last changed pixel.
        int x0 = minX & ~1, y0 = minY & ~1;
        // For example, changes from x = 5 to 9 give x0 = 4 and w = 6. The width grows by one when
        // minX is odd.
        int w = maxX - x0 + 1;
        int h = maxY - y0 + 1;
        // Pixels identical in both frames are left transparent.
        int[] patch = new int[w * h];
        for (int y = 0; y < h; y++) {
            int from = (y0 + y) * width + x0;
            for (int x = 0; x < w; x++) {
                int pixel = after[from + x];
                // Zero means fully transparent, so a blending composite leaves those canvas pixels
                // as they were.
                patch[y * w + x] = pixel == before[from + x] ? 0 : pixel;
            }
        }
        return new FramePatch(x0, y0, w, h, patch);
    }

    /// Composites this patch's pixels onto [canvas], a frame [canvasWidth] pixels
    /// wide. With `blend`, translucent pixels are alpha-blended and fully
    /// transparent ones are skipped; without it every pixel is copied as is.
    public void composite(int[] canvas, int canvasWidth, boolean blend) {
        for (int row = 0; row < height; row++) {
            int to = (y + row) * canvasWidth + x;
            for (int col = 0; col < width; col++) {
                int pixel = pixels[row * width + col];
                int alpha = pixel >>> 24;
                // Opaque pixels, and every pixel when not blending, overwrite the canvas.
                if (!blend || alpha == 255) canvas[to + col] = pixel;
                else if (alpha != 0) canvas[to + col] = over(pixel, canvas[to + col]);
            }
        }
    }

    /// Blends [top] over [bottom] by the top colour's alpha; the result is opaque.
    private static int over(int top, int bottom) {
        int a = top >>> 24;
        int out = 255 << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int t = (top >>> shift) & 0xFF, b = (bottom >>> shift) & 0xFF;
            // Adding 127 before dividing by 255 rounds to the nearest value. For example, t = 255,
            // b = 0, a = 128 gives 128.
            out |= ((t * a + b * (255 - a) + 127) / 255) << shift;
        }
        return out;
    }
}
