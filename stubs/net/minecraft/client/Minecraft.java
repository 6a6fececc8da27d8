// Stand-in for the game's client: the window, its options, font, HUD, renderer, textures, world and screen.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    /** The GUI is drawn at twice the pixel size. */
    private static final int GUI_SCALE = 2;
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer;
    public ClientLevel level;
    public Screen screen;
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget;
    private final ClientPacketListener connection = new ClientPacketListener();

    /** A client with a window of {@code width} x {@code height} pixels; it becomes the instance. */
    public Minecraft(File gameDirectory, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.mainRenderTarget = new RenderTarget(width, height);
        this.gameRenderer = new GameRenderer(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() { return textureManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    /**
     * This always returns a listener, whereas the game returns null while no player is connected.
     */
    public ClientPacketListener getConnection() { return connection; }
    /**
     * The scale is fixed at 2 here; the game derives it from the GUI scale option and the window
     * size.
     */
    public int guiWidth() { return mainRenderTarget.width / GUI_SCALE; }
    public int guiHeight() { return mainRenderTarget.height / GUI_SCALE; }

    /** Shows {@code screen} (null for none), laying it out at the GUI size. */
    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth(), guiHeight());
        }
    }
}
