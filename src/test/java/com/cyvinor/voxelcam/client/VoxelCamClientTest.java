/*
 * Starts a client whose config file turns the capture status HUD off and checks that a posted note
 * draws nothing. It then reloads the config from a directory with no such file and checks that the
 * same note appears.
 */
package com.cyvinor.voxelcam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvinor.voxelcam.client.screenshot.CaptureStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoxelCamClientTest {
    @Test
    void theHostStartsTheEntrypointWhichReadsAConfigTurningTheHudOff(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/voxelcam.properties"), "captureStatusHud=false\n");
        Minecraft client = Main.start(dir.toFile(), 64, 36);
        // Clears any notes posted while starting, so only the note posted below can be on screen.
        CaptureStatus.forgetAll();
        CaptureStatus.post(CaptureStatus.Kind.SAVED, "voxelcam.saved.animation", "a.png");
        // An empty call list means the frame drew nothing at all, not merely no text.
        assertEquals(List.of(), Main.frame(client).calls());

        // Without the file the HUD is on again, and the same note is drawn.
        VoxelCamConfig.load(dir.resolve("elsewhere").toFile());
        assertEquals(List.of("Saved animation a.png"), Main.frame(client).texts());
    }
}
