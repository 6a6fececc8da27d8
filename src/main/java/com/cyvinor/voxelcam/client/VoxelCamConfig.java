/*
 * Holds the mod's settings as an immutable snapshot that load replaces as a whole. Until load
 * runs, current returns the defaults built from an empty property set.
 */
package com.cyvinor.voxelcam.client;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Properties;

/// The mod's settings, read once at start from `config/voxelcam.properties` in
/// the game directory. No file, or no such key, means on.
public final class VoxelCamConfig {
    /**
     * Starts with the defaults, so current never returns null.
     */
    private static VoxelCamConfig current = new VoxelCamConfig(new Properties());

    /// Whether the capture status HUD is drawn.
    public final boolean captureStatusHud;

    private VoxelCamConfig(Properties properties) {
        // parseBoolean treats anything but a case-insensitive "true" as false, so a present but
        // misspelt value turns the HUD off.
        captureStatusHud = Boolean.parseBoolean(properties.getProperty("captureStatusHud", "true"));
    }

    public static VoxelCamConfig current() {
        return current;
    }

    /// Reads the settings of [gameDirectory]; an unreadable file is logged and leaves the defaults.
    static void load(File gameDirectory) {
        Properties properties = new Properties();
        File file = new File(gameDirectory, "config/voxelcam.properties");
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (NoSuchFileException e) {
            // No file: the defaults.
        } catch (IOException e) {
            VoxelCamClient.LOGGER.warn("Failed to read {}", file, e);
        }
        // Also reached after a failed read; it then holds whatever properties were read, which are
        // none when the file was missing.
        current = new VoxelCamConfig(properties);
    }
}
