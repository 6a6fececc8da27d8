/*
 * Queues at most one moment at a time. fire records it, capturesThisFrame reports it while it
 * waits, and frameDrawn consumes it by saving the frame through ScreenshotHandler with the trigger
 * and detail as PNG tags. The success note is posted when the save completes, not on the frame
 * itself.
 */
package com.cyvinor.voxelcam.client.screenshot;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/// Captures the moments that [MomentTrigger]s fire: the next frame after a fire
/// is taken with the game's GUI hidden and saved through [ScreenshotHandler] as a
/// PNG tagged with the trigger and its detail.
public final class AutoCapture {
    static final String TRIGGER_KEY = "voxelcam:moment";
    static final String DETAIL_KEY = "voxelcam:momentdetail";

    private static final BossBarTracker BOSS_BARS = new BossBarTracker();

    private record Moment(MomentTrigger trigger, String detail) {}

    /// The moment waiting for the next frame; one waits at a time.
    private static Moment pending;

    private AutoCapture() {}

    /// The one tracker of the boss bars on screen.
    public static BossBarTracker bossBars() {
        return BOSS_BARS;
    }

    /// Asks for a capture of the next frame. While one already waits, that one is kept.
    public static void fire(MomentTrigger trigger, String detail) {
        // A second fire before the frame is drawn is dropped, not queued.
        if (pending == null) pending = new Moment(trigger, detail);
    }

    /// Whether this frame is a moment's hidden-UI capture.
    public static boolean capturesThisFrame() {
        return pending != null;
    }

    /// At a captured frame's end: saves the drawn frame for the waiting moment, if
    /// one waits, and posts a `SAVED` note naming its detail once it is written.
    public static void frameDrawn(int[] argb, int width, int height) {
        Moment moment = pending;
        if (moment == null) return;
        // Cleared before the save starts, so a fire during the save waits for the following frame.
        pending = null;
        String name = moment.trigger().name().toLowerCase(Locale.ROOT);
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put(TRIGGER_KEY, name);
        tags.put(DETAIL_KEY, moment.detail());
        // The name is the timestamp followed by the lower-cased trigger, so BOSS_DEFEATED gives
        // the suffix _boss_defeated. thenAccept posts the note only if the save completes
        // normally.
        ScreenshotHandler.save(argb, width, height, ScreenshotHandler.timestamp() + "_" + name, tags)
                .thenAccept(file -> CaptureStatus.post(CaptureStatus.Kind.SAVED, "voxelcam.saved." + name, moment.detail()));
    }
}
