// Stand-in for the game's texture manager: textures by identifier, closed when replaced or released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** The texture registered under {@code id}, or null. */
    public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
