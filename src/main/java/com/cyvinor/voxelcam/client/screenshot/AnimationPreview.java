package com.cyvinor.voxelcam.client.screenshot;

import com.mojang.blaze3d.platform.NativeImage;
import com.cyvinor.voxelcam.client.VoxelCamClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Plays an animated screenshot as a sequence of frame textures.
 *
 * <p>Frames are decoded on a background thread and handed back here, where they are uploaded and played on the
 * render thread. While the same file keeps being asked for, it is not decoded again.</p>
 */
public final class AnimationPreview {

    /**
     * The longer edge we keep each frame at, in pixels.
     */
    static final int MAX_DIMENSION = 1024;

    /**
     * totalMillis is the sum of delays. startedAtMillis is taken when the frames finish uploading,
     * so playback always begins on frame 0.
     */
    private record Playing(
            File file,
            List<ScreenshotImageCache.Loaded> frames,
            int[] delays,
            int totalMillis,
            long startedAtMillis
    ) {
    }

    /**
     * Guards wanted, token and pending, which are shared between the render thread and the loader
     * thread.
     */
    private static final Object HANDOVER = new Object();

    /** How far along the decode is, so the viewer can show progress. */
    private static volatile int framesLoaded;
    private static volatile int framesToLoad;
    private static ExecutorService executor;

    /** What has been asked for, and the decode currently answering that asking. */
    private static File wanted;
    /**
     * Bumped by every want and releaseAll. A decode keeps the value it started with and is stale
     * once the two differ.
     */
    private static int token;

    /** A finished decode, waiting to be uploaded on the render thread. */
    private static Decoded pending;

    private static Playing playing;

    /** We already know this one cannot be read, so stop asking. Cleared by {@link #releaseAll()}. */
    private static File failed;
    private static int nextId;

    private AnimationPreview() {
    }

    /**
     * Returns the frame to show now, or null while the animation is still loading.
     *
     * <p>{@code nowMillis} is the time the looping animation is sampled at.</p>
     */
    public static ScreenshotImageCache.Loaded frameAt(File file, long nowMillis) {
        if (file == null) {
            return null;
        }
        // Only a change of file starts a decode. A failed file stays wanted, so it is not retried
        // on every call.
        if (!file.equals(wanted)) {
            want(file);
        }
        takePending();
        // Null while the decode is running, after it failed, or when the playing animation is for
        // another file.
        if (playing == null || !playing.file().equals(file)) {
            return null;
        }
        return playing.frames().get(frameIndexAt(
                playing.delays(),
                playing.totalMillis(),
                nowMillis - playing.startedAtMillis()
        ));
    }

    /**
     * Reads one frame's worth of pixels from its PNG.
     *
     * @param png one frame, on its own
     * @return its pixels as ARGB
     * @throws IOException if it cannot be read as an image
     */
    public static int[] argbOf(byte[] png) throws IOException {
        try (NativeImage image = NativeImage.read(png)) {
            return image.getPixels();
        }
    }

    /**
     * How far decoding of {@code file} has got, between 0 and 1.
     *
     * <p>-1 when it is not being loaded: not wanted, failed, or already playing.</p>
     */
    public static float loadingProgress(File file) {
        if (file == null
                || !file.equals(wanted)
                || file.equals(failed)
                || playing != null && playing.file().equals(file)) {
            return -1.0F;
        }
        // Read once, because the loader thread may change it between the check and the division.
        int total = framesToLoad;
        return total <= 0 ? 0.0F : Math.min(1.0F, (float) framesLoaded / total);
    }

    /** How many frames {@code file} is currently playing with, or 0 if it is not the one playing. */
    public static int playingFrameCount(File file) {
        return playing != null && playing.file().equals(file) ? playing.frames().size() : 0;
    }

    /**
     * The index of the frame shown {@code elapsedMillis} into a looping animation.
     *
     * <p>{@code delays} is how long each frame is shown for in milliseconds.</p>
     */
    static int frameIndexAt(int[] delays, int totalMillis, long elapsedMillis) {
        if (totalMillis <= 0) {
            return 0;
        }
        // floorMod keeps a negative elapsed time in range. With delays {100, 200} and a total of
        // 300, 350 ms gives t = 50 and frame 0, and 250 ms gives frame 1.
        long t = Math.floorMod(elapsedMillis, totalMillis);
        for (int i = 0; i < delays.length; i++) {
            t -= delays[i];
            if (t < 0) {
                return i;
            }
        }
        // Reached only when totalMillis exceeds the sum of delays.
        return delays.length - 1;
    }

    /** Releases everything if anything is wanted or playing. */
    public static void showNothing() {
        if (wanted != null || playing != null) {
            releaseAll();
        }
    }

    /** Throws everything away. */
    public static void releaseAll() {
        synchronized (HANDOVER) {
            wanted = null;
            // Makes any decode in flight stale, so it closes its own images instead of handing
            // them over.
            token++;
            if (pending != null) {
                pending.images().forEach(NativeImage::close);
                pending = null;
            }
        }
        stopPlaying();
        // Lets a file that failed before be tried again.
        failed = null;
    }

    private static void want(File file) {
        stopPlaying();
        framesLoaded = 0;
        framesToLoad = 0;
        int myToken;
        synchronized (HANDOVER) {
            wanted = file;
            // Taken inside the lock, so the decode and the handover agree on which request is
            // current.
            myToken = ++token;
            if (pending != null) {
                pending.images().forEach(NativeImage::close);
                pending = null;
            }
        }
        // wanted is still set, so frameAt returns null and loadingProgress returns -1 without
        // queueing another decode.
        if (file.equals(failed)) {
            return;
        }
        if (executor == null) {
            // A single thread runs decodes one after another. It is a daemon so it does not keep
            // the game process alive.
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "VoxelCam Animation Loader");
                thread.setDaemon(true);
                return thread;
            });
        }
        executor.execute(() -> decode(file, myToken));
    }

    /** Runs off the render thread. */
    private static void decode(File file, int myToken) {
        List<NativeImage> images = new ArrayList<>();
        int[] delays = null;
        try {
            byte[] apng = Files.readAllBytes(file.toPath());
            List<AnimatedPng.Frame> frames = AnimatedPng.splitFrames(apng);
            PngDimensions.Dimensions size = PngDimensions.read(file);
            delays = new int[frames.size()];
            framesToLoad = frames.size();
            // Each frame is composited onto the previous canvas, so partial frames keep earlier
            // content. With no size the loop never runs, and the empty result is marked failed.
            int[] canvas = size == null ? null : new int[size.width() * size.height()];
            int[] scaledSize = size == null ? null : previewSize(size.width(), size.height());
            // Stops early once superseded. The partial result is then discarded at the handover.
            for (int i = 0; i < frames.size() && canvas != null && stillWanted(myToken); i++) {
                AnimatedPng.Frame frame = frames.get(i);
                new FramePatch(frame.x(), frame.y(), frame.width(), frame.height(), argbOf(frame.png()))
                        .composite(canvas, size.width(), frame.blend());
                // previewSize returns the original width when no shrinking is needed, so the
                // canvas is used as is.
                int[] small = scaledSize[0] == size.width()
                        ? canvas
                        : ArgbImages.downscale(
                                canvas,
                                size.width(),
                                size.height(),
                                scaledSize[0],
                                scaledSize[1]
                        );
                images.add(imageOf(small, scaledSize[0], scaledSize[1]));
                delays[i] = frame.delayMillis();
                framesLoaded = i + 1;
            }
        } catch (Exception e) {
            VoxelCamClient.LOGGER.warn("Failed to read animation {}", file, e);
            // Emptied so that the handover carries zero images, which takePending treats as a
            // failure.
            images.forEach(NativeImage::close);
            images.clear();
        }
        synchronized (HANDOVER) {
            // A stale result has no other owner, so its images are closed here.
            if (myToken != token) {
                images.forEach(NativeImage::close);
                return;
            }
            // delays is still null if reading failed before the array was made.
            pending = new Decoded(file, images, delays == null ? new int[0] : delays);
        }
    }

    private static boolean stillWanted(int myToken) {
        synchronized (HANDOVER) {
            return myToken == token;
        }
    }

    private static NativeImage imageOf(int[] argb, int width, int height) {
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setPixel(x, y, argb[y * width + x]);
            }
        }
        return image;
    }

    /**
     * The size to keep a frame at: its longer edge at most {@link #MAX_DIMENSION}, and no bigger than it already
     * is. Works on dimensions rather than the frames themselves so that it can be worked out before any are read.
     */
    static int[] previewSize(int width, int height) {
        int largest = Math.max(width, height);
        if (largest <= MAX_DIMENSION) {
            return new int[] {width, height};
        }
        // 4000x3000 becomes 1024x768. 5000x3 becomes 1024x1, with the max keeping the short edge
        // from reaching 0.
        return new int[] {
                Math.max(1, width * MAX_DIMENSION / largest),
                Math.max(1, height * MAX_DIMENSION / largest)
        };
    }

    /** Render thread. Uploads a finished decode as textures and starts playing it. */
    private static void takePending() {
        Decoded decoded;
        synchronized (HANDOVER) {
            decoded = pending;
            pending = null;
        }
        if (decoded == null) {
            return;
        }
        // Fewer than two frames is not played and is remembered as failed until releaseAll.
        if (decoded.images().size() < 2) {
            decoded.images().forEach(NativeImage::close);
            failed = decoded.file();
            return;
        }
        List<ScreenshotImageCache.Loaded> frames = new ArrayList<>(decoded.images().size());
        int total = 0;
        for (int i = 0; i < decoded.images().size(); i++) {
            NativeImage image = decoded.images().get(i);
            // nextId only grows, so every frame texture gets its own id.
            Identifier id = Identifier.fromNamespaceAndPath("voxelcam", "animation_" + nextId++);
            int width = image.getWidth();
            int height = image.getHeight();
            try {
                Minecraft.getInstance()
                        .getTextureManager()
                        .register(id, new DynamicTexture(decoded.file()::getName, image));
            } catch (Exception e) {
                VoxelCamClient.LOGGER.warn("Failed to upload animation frame {} of {}", i, decoded.file(), e);
                image.close();
                // Closes the frames that were not yet registered, then releases those that were.
                for (int rest = i + 1; rest < decoded.images().size(); rest++) {
                    decoded.images().get(rest).close();
                }
                frames.forEach(f -> Minecraft.getInstance().getTextureManager().release(f.id()));
                failed = decoded.file();
                return;
            }
            frames.add(new ScreenshotImageCache.Loaded(id, width, height));
            total += decoded.delays()[i];
        }
        playing = new Playing(decoded.file(), frames, decoded.delays(), total, Util.getMillis());
    }

    private static void stopPlaying() {
        if (playing != null) {
            for (ScreenshotImageCache.Loaded frame : playing.frames()) {
                Minecraft.getInstance().getTextureManager().release(frame.id());
            }
            playing = null;
        }
    }

    private record Decoded(File file, List<NativeImage> images, int[] delays) {
    }
}
