/*
 * Drives capture from the game's render loop: initialisation loads the config and creates the
 * burst key mapping, then the mixins bracket every frame with beforeFrame and afterFrame.
 * beforeFrame drains burst key presses, lets CaptureStatus settle whether this frame is captured,
 * and hides the GUI if so. afterFrame reads the rendered frame back as ARGB pixels, passes them to
 * AutoCapture and Burst, lets Burst fold a finished recording, and then restores the GUI. The
 * guiHiddenForCapture flag is the only state carried from one hook to the other.
 */
package com.cyvinor.voxelcam.client;

import com.cyvinor.voxelcam.client.screenshot.AutoCapture;
import com.cyvinor.voxelcam.client.screenshot.Burst;
import com.cyvinor.voxelcam.client.screenshot.CaptureStatus;
import com.mojang.blaze3d.platform.NativeImage;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The client entrypoint: reads the config and makes the burst key. The mixins
/// call the frame hooks here, at the start and the end of each frame.
public final class VoxelCamClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("voxelcam");

    /// GLFW's key code for B, the burst key's default.
    private static final int KEY_B = 66;

    /**
     * beforeFrame dereferences this, so onInitializeClient must have run before the first frame
     * hook.
     */
    private static KeyMapping burstKey;
    /// Whether this frame's capture hid the game's GUI, so the frame's end shows it again.
    private static boolean guiHiddenForCapture;

    @Override
    public void onInitializeClient() {
        VoxelCamConfig.load(Minecraft.getInstance().gameDirectory);
        burstKey = new KeyMapping("key.voxelcam.burst", KEY_B, "key.categories.voxelcam");
    }

    /// The frame's start: polls the burst key, fixes the frame's capture state, and
    /// hides the game's GUI on a captured frame.
    public static void beforeFrame() {
        while (burstKey.consumeClick()) Burst.keyPressed();
        // Runs after the key is drained, so Burst state changed by this frame's presses is already
        // in place when the frame's capture state is settled.
        CaptureStatus.beforeFrame();
        Minecraft client = Minecraft.getInstance();
        // A GUI the player already hid is left alone, and the flag stays false so that afterFrame
        // does not show it.
        if (CaptureStatus.isFrameCaptured() && !client.options.hideGui) {
            client.options.hideGui = true;
            guiHiddenForCapture = true;
        }
    }

    /// The frame's end: hands a captured frame to the moment capture and the burst,
    /// lets a finished burst fold, and shows the GUI again.
    public static void afterFrame() {
        Minecraft client = Minecraft.getInstance();
        if (CaptureStatus.isFrameCaptured()) {
            // try-with-resources closes the native image only after both consumers have read its
            // pixels.
            try (NativeImage shot = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
                int[] argb = shot.getPixels();
                AutoCapture.frameDrawn(argb, shot.getWidth(), shot.getHeight());
                Burst.frameDrawn(argb, shot.getWidth(), shot.getHeight());
            }
        }
        // Runs on every frame, captured or not, so a burst whose time is up is folded even when no
        // frame was due.
        Burst.afterFrame();
        // Only a GUI that beforeFrame hid is shown again.
        if (guiHiddenForCapture) {
            client.options.hideGui = false;
            guiHiddenForCapture = false;
        }
    }
}
