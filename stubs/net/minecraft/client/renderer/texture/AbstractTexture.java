// Stand-in for the game's GPU texture base class: something the texture manager holds and closes.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Does nothing here, whereas the game's close frees the GPU texture.
     */
    @Override
    public void close() {
    }
}
