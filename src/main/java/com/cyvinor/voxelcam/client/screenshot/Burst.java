/*
 * Runs a time-boxed recording driven by the frame hooks. keyPressed starts it, capturesThisFrame
 * and frameDrawn take a frame whenever the next step is due, and afterFrame ends it once
 * LENGTH_MILLIS have passed, handing the frames' saves to a fold on the save thread. All state is
 * static and changed only from these hooks; the fold works on its own copy of the save list.
 */
package com.cyvinor.voxelcam.client.screenshot;

import com.cyvinor.voxelcam.client.VoxelCamClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Util;

/// Records a burst: the burst key starts one, and for [#LENGTH_MILLIS] a frame is
/// taken every [#FRAME_MILLIS] with the game's GUI hidden and saved as a PNG tagged
/// with its [BurstFrame] place. When the time is up, the frames are folded by
/// [AnimatedPng#export] on the save thread into an APNG and a WebP.
public final class Burst {
    static final long LENGTH_MILLIS = 3_000;
    static final long FRAME_MILLIS = 100;
    private static final long NOT_RECORDING = Long.MIN_VALUE;

    /// When the burst began; [#NOT_RECORDING] while none records.
    private static long startedAtMillis = NOT_RECORDING;
    /**
     * When the next frame is due; it always lies a whole number of FRAME_MILLIS steps after the
     * start.
     */
    private static long nextDueMillis;
    /// The frames' shared name, from the burst's start time.
    private static String stem;
    /// The frames' saves, in capture order.
    private static final List<CompletableFuture<File>> frames = new ArrayList<>();

    private Burst() {}

    /// The burst key: starts a burst, or while one records posts the "please wait" note.
    public static void keyPressed() {
        if (isBusy()) {
            CaptureStatus.postBusy();
            return;
        }
        // The first frame is due at once, on the next frame that asks.
        startedAtMillis = Util.getMillis();
        nextDueMillis = startedAtMillis;
        stem = ScreenshotHandler.timestamp() + "_burst";
        frames.clear();
    }

    /// Whether a burst is recording.
    public static boolean isBusy() {
        return startedAtMillis != NOT_RECORDING;
    }

    /// Whether a frame is due now, making this frame a hidden-UI capture.
    public static boolean capturesThisFrame() {
        return dueAt(Util.getMillis());
    }

    private static boolean dueAt(long nowMillis) {
        // The last check refuses a step at or past the end, even before afterFrame stops the
        // burst. Example: with a start at 1000, the step due at 4000 is refused, so a burst holds
        // at most 30 frames, at 0 to 2900 ms.
        return isBusy() && nowMillis >= nextDueMillis && nextDueMillis < startedAtMillis + LENGTH_MILLIS;
    }

    /// The recording time left at [nowMillis], in seconds, never below 0.
    public static double secondsLeft(long nowMillis) {
        return isBusy() ? Math.max(0, startedAtMillis + LENGTH_MILLIS - nowMillis) / 1000.0 : 0;
    }

    /// At a captured frame's end: saves the drawn frame when one is due. Frames post no note.
    public static void frameDrawn(int[] argb, int width, int height) {
        long now = Util.getMillis();
        if (!dueAt(now)) return;
        long offset = now - startedAtMillis;
        int index = frames.size();
        frames.add(ScreenshotHandler.save(argb, width, height, String.format(Locale.ROOT, "%s_%02d", stem, index),
                new BurstFrame(index, (int) offset).tags()));
        // The next frame is due at the next step after this one, so a slow frame skips steps
        // rather than bunching the frames up.
        nextDueMillis = startedAtMillis + (offset / FRAME_MILLIS + 1) * FRAME_MILLIS;
    }

    /// At every frame's end: once the time is up, folds the frames on the save
    /// thread, counted as a save in flight, then posts a `SAVED` or `FAILED` note.
    public static void afterFrame() {
        if (!isBusy() || Util.getMillis() - startedAtMillis < LENGTH_MILLIS) return;
        // The list is copied and cleared, and recording stops, before the fold is submitted, so a
        // new burst can start at once without touching the list being folded.
        List<CompletableFuture<File>> saved = List.copyOf(frames);
        frames.clear();
        startedAtMillis = NOT_RECORDING;
        // A fold that throws reaches the handler as failure and gets the FAILED note; on success,
        // the note names the APNG file.
        ScreenshotHandler.submit(() -> fold(saved)).whenComplete((exported, failure) -> {
            if (failure == null) {
                CaptureStatus.post(CaptureStatus.Kind.SAVED, "voxelcam.saved.animation", exported.apng().getName());
            } else {
                VoxelCamClient.LOGGER.error("Failed to fold the burst into an animation", failure);
                CaptureStatus.post(CaptureStatus.Kind.FAILED, "voxelcam.failed.animation");
            }
        });
    }

    private static AnimatedPng.Exported fold(List<CompletableFuture<File>> saved) throws IOException {
        // The frames were queued on this same thread before the fold, so each save is done.
        List<File> files = new ArrayList<>(saved.size());
        for (CompletableFuture<File> frame : saved) files.add(frame.join());
        return AnimatedPng.export(files.get(0), files.subList(1, files.size()), AnimationPreview::argbOf);
    }
}
