package com.cyvinor.voxelcam.client.screenshot;

/**
 * Works on images as ARGB arrays rather than NativeImages, so that it can be done off the render thread.
 */
public final class ArgbImages {

    private ArgbImages() {
    }

    /**
     * Shrinks an image by averaging the source pixels each destination pixel covers, weighted by how much of
     * it the destination pixel actually covers.
     *
     * <p>Only the colour channels are averaged; every output pixel is fully opaque.</p>
     *
     * @param argb the source image
     * @param width the width of the source image
     * @param height the height of the source image
     * @param newWidth the width to shrink it to
     * @param newHeight the height to shrink it to
     * @return the shrunk image, in the same ARGB format
     */
    public static int[] downscale(int[] argb, int width, int height, int newWidth, int newHeight) {
        int[] out = new int[newWidth * newHeight];
        // Each destination pixel covers sx by sy source pixels. Shrinking 3 to 2 gives sx = 1.5,
        // so x = 0 takes source pixel 0 at weight 1 and pixel 1 at weight 0.5.
        double sx = (double) width / newWidth;
        double sy = (double) height / newHeight;
        for (int y = 0; y < newHeight; y++) {
            double y0 = y * sy;
            double y1 = y0 + sy;
            for (int x = 0; x < newWidth; x++) {
                double x0 = x * sx;
                double x1 = x0 + sx;
                double r = 0;
                double g = 0;
                double b = 0;
                double total = 0;
                // Clamped to the image, because the last span's ceiling can round past the edge.
                for (int py = (int) y0; py < Math.min(height, Math.ceil(y1)); py++) {
                    double wy = Math.min(py + 1, y1) - Math.max(py, y0);
                    for (int px = (int) x0; px < Math.min(width, Math.ceil(x1)); px++) {
                        double weight = wy * (Math.min(px + 1, x1) - Math.max(px, x0));
                        int p = argb[py * width + px];
                        r += ((p >>> 16) & 0xff) * weight;
                        g += ((p >>> 8) & 0xff) * weight;
                        b += (p & 0xff) * weight;
                        total += weight;
                    }
                }
                // Source alpha is ignored. The result is rounded per channel, and the alpha is
                // forced to 0xFF.
                out[y * newWidth + x] = 0xFF000000
                        | ((int) Math.round(r / total) << 16)
                        | ((int) Math.round(g / total) << 8)
                        | (int) Math.round(b / total);
            }
        }
        return out;
    }
}
