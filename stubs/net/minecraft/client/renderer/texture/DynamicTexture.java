// Stand-in for the game's texture made from an image in memory; closing it closes the image.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    /**
     * Keeps the image without uploading it to the GPU, unlike the game's DynamicTexture.
     */
    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.pixels = image;
    }

    public NativeImage getPixels() { return pixels; }

    @Override
    public void close() {
        pixels.close();
    }
}
