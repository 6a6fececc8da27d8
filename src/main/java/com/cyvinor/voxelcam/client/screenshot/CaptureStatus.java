package com.cyvinor.voxelcam.client.screenshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/// The "Saving…" indicator and floating capture notices, drawn by the
/// [CaptureStatusHud].
///
/// The saving indicator is derived each frame from the in-flight save count in
/// [ScreenshotHandler] and the busy state of [BigScreenshot] and [Burst], so the
/// HUD needs no completion callbacks. One-shot notices ([#post]) stack
/// newest-on-top, collapse repeats, and expire on their own.
/// Notices may be posted from any thread, so the queue sits behind the class lock.
public final class CaptureStatus {
    /// How long a plain "Saved" note or a busy note lingers.
    static final long HOLD_MILLIS = 1500;
    /// How long a "Saved" note with arguments, or a refused note, lingers.
    static final long HOLD_NAMED_MILLIS = 4000;
    /// How long a "that failed" note lingers.
    static final long HOLD_ERROR_MILLIS = 6000;
    /// The fade-out at the end of a note's life, so it leaves quietly.
    static final long FADE_MILLIS = 300;
    /// At most this many notes are shown at once, newest first.
    static final int MAX_VISIBLE = 3;
    /// Once its work has ended without a note posted since, the busy indicator stays
    /// until it has been shown this long, so a quick save does not flash it for a frame.
    static final long BUSY_MIN_SHOW_MILLIS = 500;
    /// The busy indicator retires itself after this long even if the work never
    /// reports completion.
    static final long BUSY_MAX_MILLIS = 60_000;
    /// Timestamp sentinel for "not set".
    static final long NOT_BUSY = Long.MIN_VALUE;

    /**
     * The kind sets how long a note lingers and which accent colour the HUD gives it.
     */
    public enum Kind {BUSY, SAVED, FAILED, REFUSED}

    /// One note: what to show, when it was posted, and for how long.
    public record Notice(Kind kind, String key, List<Object> args, long postedAtMillis) {
        public Notice {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(key);
            // The arguments are copied, so later writes to the caller's varargs array do not
            // change a queued note. List.copyOf rejects null elements, so a null argument fails
            // here, at post time.
            args = List.copyOf(args);
        }

        /// The note as display text: [#key] with [#args] filled in.
        public Component text() {
            return Component.translatable(key, args.toArray());
        }

        /// How long this note lasts, by kind.
        long holdMillis() {
            return switch (kind) {
                case BUSY -> HOLD_MILLIS;
                // A plain "Saved" lingers 1500 ms; one with arguments lingers 4000 ms.
                case SAVED -> args.isEmpty() ? HOLD_MILLIS : HOLD_NAMED_MILLIS;
                case FAILED -> HOLD_ERROR_MILLIS;
                case REFUSED -> HOLD_NAMED_MILLIS;
            };
        }

        /// Whether this note should be on screen at [nowMillis].
        boolean visibleAt(long nowMillis) {
            long age = nowMillis - postedAtMillis;
            // A negative age means the note's timestamp is ahead of this clock reading. Such a
            // note is hidden but not treated as expired.
            return age >= 0 && age < holdMillis();
        }

        /// The note's opacity at [nowMillis]: full until the fade window, then a
        /// linear fade to zero at the end of its hold.
        public float opacityAt(long nowMillis) {
            long remaining = postedAtMillis + holdMillis() - nowMillis;
            if (remaining <= 0) return 0f;
            // For example, 150 ms left gives 150 / 300 = 0.5 opacity.
            return remaining >= FADE_MILLIS ? 1f : remaining / (float) FADE_MILLIS;
        }

        /// Two notes are the same message if kind, key and arguments match; posting
        /// one already queued replaces it rather than stacking a duplicate.
        private boolean sameMessageAs(Notice other) {
            return kind == other.kind && key.equals(other.key) && args.equals(other.args);
        }
    }

    /// Newest first. Bounded; the view keeps only the top [#MAX_VISIBLE] live.
    private static final Deque<Notice> notices = new ArrayDeque<>();

    /// Whether the current frame is a hidden-UI capture (big screenshot, menu capture,
    /// burst or auto capture), recomputed in [#beforeFrame].
    private static boolean frameIsCaptured;
    /// When the current busy period began; [#NOT_BUSY] when there is none.
    private static long busySinceMillis = NOT_BUSY;
    /// When the current busy period's work ended; [#NOT_BUSY] while it is still
    /// running or when there is no period.
    private static long busyEndedMillis = NOT_BUSY;
    /// When a note was last posted; [#NOT_BUSY] before any post.
    private static long lastPostedMillis = NOT_BUSY;
    /// The busy indicator, fixed in [#beforeFrame] for the whole frame.
    private static boolean busy;

    private CaptureStatus() {
    }

    /// Shows [key] as a note of the given [kind], with [args] filled into the
    /// translation.
    public static void post(Kind kind, String key, Object... args) {
        post(new Notice(kind, key, Arrays.asList(args), Util.getMillis()));
    }

    /// Posts the `Please Wait` note for the current capture (see [#busyKey]).
    public static void postBusy() {
        post(Kind.BUSY, busyKey(Burst.isBusy()));
    }

    /// The translation key behind [#postBusy]: a burst records frames instead of
    /// saving, so it gets the recording key, everything else the saving key.
    static String busyKey(boolean burstRecording) {
        return burstRecording ? "voxelcam.recordingpleasewait" : "voxelcam.savingpleasewait";
    }

    /// Records a note: an identical queued note is replaced, any queued busy note
    /// is dropped when a non-busy note arrives, the newest goes on top, and the
    /// oldest are dropped past four times the display cap. The post time is
    /// remembered so [#beforeFrame] can retire a finished busy indicator.
    static synchronized void post(Notice notice) {
        // An identical note is removed first, so a repeat moves to the top and its hold restarts
        // from the new post time.
        notices.removeIf(notice::sameMessageAs);
        if (notice.kind() != Kind.BUSY) {
            // A result replaces any pending "please wait" note, so it does not linger beneath the
            // result.
            notices.removeIf(queued -> queued.kind() == Kind.BUSY);
        }
        notices.addFirst(notice);
        // This is written under the class lock and read by beforeFrame under the same lock.
        lastPostedMillis = notice.postedAtMillis();
        while (notices.size() > MAX_VISIBLE * 4) notices.removeLast();
    }

    /// The notes to draw at [nowMillis], newest first, capped at [#MAX_VISIBLE].
    /// Expired notes are pruned as a side effect.
    public static synchronized List<Notice> visibleAt(long nowMillis) {
        List<Notice> visible = new ArrayList<>(MAX_VISIBLE);
        Iterator<Notice> it = notices.iterator();
        while (it.hasNext()) {
            Notice notice = it.next();
            if (!notice.visibleAt(nowMillis)) {
                // A future-dated note is kept; an expired one is dropped.
                if (nowMillis - notice.postedAtMillis() >= 0) it.remove();
                continue;
            }
            // Past the cap the loop keeps going, so expired notes further down are still pruned.
            if (visible.size() < MAX_VISIBLE) visible.add(notice);
        }
        return visible;
    }

    /// Whether any capture work is in flight. Pure.
    static boolean busyAt(int savesInFlight, boolean bigScreenshotBusy, boolean burstBusy) {
        return savesInFlight > 0 || bigScreenshotBusy || burstBusy;
    }

    /// Whether the indicator should show now. While the work is still running it
    /// shows for up to [#BUSY_MAX_MILLIS], so a lost completion cannot leave it up
    /// forever. Once the work has ended it leaves at once if a note was posted since
    /// the busy period began; otherwise it stays until it has been shown for
    /// [#BUSY_MIN_SHOW_MILLIS]. Pure.
    static boolean showBusyAt(long busySince, long busyEnded, long lastPosted, long nowMillis) {
        if (busySince == NOT_BUSY) return false;
        long onScreen = nowMillis - busySince;
        // While work is running, only the 60 s limit can hide the indicator.
        if (busyEnded == NOT_BUSY) return onScreen < BUSY_MAX_MILLIS;
        // A note posted in the same millisecond the period began still counts as answering it.
        boolean answered = lastPosted != NOT_BUSY && lastPosted >= busySince;
        if (answered) return false;
        // For example, busy from 1000 and ended at 1200 with no note: the indicator shows until
        // 1500.
        return onScreen < BUSY_MIN_SHOW_MILLIS;
    }

    /// The tick period of the busy spinner.
    static final long SPINNER_STEP_MILLIS = 100;
    /// The number of positions in one spinner revolution.
    static final int SPINNER_STEPS = 8;

    /// The lit position of the busy spinner at [nowMillis], in `[0, #SPINNER_STEPS)`.
    /// Driven by the clock rather than by drawn frames, so it turns at the same speed
    /// however often the frame is redrawn.
    public static int spinnerStepAt(long nowMillis) {
        // floorMod keeps the result in [0, 8) even for a negative clock. For example, 1234 ms
        // gives step 12, which is position 4.
        return Math.floorMod(nowMillis / SPINNER_STEP_MILLIS, SPINNER_STEPS);
    }

    /// Whether any of the hidden-UI captures takes this frame. Pure.
    static boolean capturesFrame(boolean bigScreenshotCapturing, boolean menuCapturePending,
                                 boolean burstCapturing, boolean momentPending) {
        return bigScreenshotCapturing || menuCapturePending || burstCapturing || momentPending;
    }

    /// Fixes this frame's capture and indicator verdicts and retires finished busy
    /// state. Meant to run once per frame, before the frame is drawn.
    public static void beforeFrame() {
        frameIsCaptured = capturesFrame(BigScreenshot.isCapturing(), CaptureMenu.capturesThisFrame(),
                Burst.capturesThisFrame(), AutoCapture.capturesThisFrame());
        long now = Util.getMillis();
        boolean nowBusy = busyAt(ScreenshotHandler.savesInFlight(), BigScreenshot.isBusy(), Burst.isBusy());
        if (nowBusy) {
            // An ended period that is still on screen for its minimum time starts over when new
            // work begins. The minimum and maximum then count from now.
            if (busySinceMillis == NOT_BUSY || busyEndedMillis != NOT_BUSY) {
                busySinceMillis = now;      // a fresh busy period
                busyEndedMillis = NOT_BUSY;
            }
        } else if (busySinceMillis != NOT_BUSY && busyEndedMillis == NOT_BUSY) {
            busyEndedMillis = now;          // just went idle
        }
        // A note posted after the busy period began retires it (see [#showBusyAt]).
        long lastPosted;
        // post may run on any thread, so the timestamp is read under the lock it is written under.
        synchronized (CaptureStatus.class) {
            lastPosted = lastPostedMillis;
        }
        busy = showBusyAt(busySinceMillis, busyEndedMillis, lastPosted, now);
        // Clearing waits until the indicator is also hidden. Otherwise a period held up for its
        // minimum show time would be cut short.
        if (!busy && !nowBusy) { // idle outright: clear, ready for the next period
            busySinceMillis = NOT_BUSY;
            busyEndedMillis = NOT_BUSY;
        }
    }

    /// Whether the current frame is a hidden-UI capture, as fixed by [#beforeFrame].
    public static boolean isFrameCaptured() {
        return frameIsCaptured;
    }

    /// Whether this frame shows the busy ("Saving…") indicator, as fixed by
    /// [#beforeFrame].
    public static boolean isBusyShowing() {
        return busy;
    }

    /// Forgets all notices and capture state.
    public static synchronized void forgetAll() {
        notices.clear();
        frameIsCaptured = false;
        busySinceMillis = NOT_BUSY;
        busyEndedMillis = NOT_BUSY;
        lastPostedMillis = NOT_BUSY;
        busy = false;
    }
}
