/*
 * Holds only the Loaded record, which pairs an uploaded texture's Identifier with the image's
 * pixel width and height.
 */
package com.cyvinor.voxelcam.client.screenshot;

import net.minecraft.resources.Identifier;

/// Screenshot images uploaded as textures.
public final class ScreenshotImageCache {
    /// One uploaded image: its texture and its size in pixels.
    public record Loaded(Identifier id, int width, int height) {}

    private ScreenshotImageCache() {}
}
