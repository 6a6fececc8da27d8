// Stand-in for the game's screenshot reader: copies a framebuffer's pixels into a new image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    /**
     * This copies straight from the array, whereas the game reads the pixels back from the GPU.
     */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) {
                image.setPixel(x, y, target.pixels[y * target.width + x]);
            }
        }
        return image;
    }
}
