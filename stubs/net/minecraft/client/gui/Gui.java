// Stand-in for the game's in-game HUD: the game's own HUD is not drawn; mods hook the tail of render.
package net.minecraft.client.gui;

public class Gui {
    /**
     * Draws nothing here, whereas the game draws its HUD in this method.
     */
    public void render(GuiGraphicsExtractor graphics, float partialTick) {
    }
}
