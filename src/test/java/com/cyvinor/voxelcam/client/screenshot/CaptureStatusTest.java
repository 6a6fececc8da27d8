/*
 * Checks which CaptureStatus notices show at a given time, their order and fade, the busy
 * indicator's timing and the spinner step, and what CaptureStatusHud draws. Notices are static
 * state, so forgetAll runs before each test. hud calls beforeFrame, draws into a fresh 427 by 240
 * GuiGraphicsExtractor and keeps only the text calls.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static com.cyvinor.voxelcam.client.screenshot.CaptureStatus.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvinor.voxelcam.client.screenshot.CaptureStatus.Kind;
import com.cyvinor.voxelcam.client.screenshot.CaptureStatus.Notice;
import java.io.File;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureStatusTest {
    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        forgetAll();
    }

    private static List<String> hud() {
        beforeFrame();
        var g = new GuiGraphicsExtractor(427, 240);
        CaptureStatusHud.extractRenderState(g);
        return g.texts();
    }

    private static void note(Kind kind, String key, long at, Object... args) {
        post(new Notice(kind, key, List.of(args), at));
    }

    @Test
    void hudDrawsNotesNewestFirstAndResultsReplaceBusyNotesAndRepeats() {
        // The constructor makes this client the instance that getInstance returns.
        new Minecraft(dir, 854, 480);
        post(Kind.BUSY, busyKey(true));
        post(Kind.BUSY, busyKey(false));
        // Newest first: the busyKey(false) note, posted second, is the saving line.
        assertEquals(List.of("Still saving, please wait", "Still recording, please wait"), hud());
        post(Kind.SAVED, "voxelcam.saved.animation", "a.png");
        post(Kind.SAVED, "voxelcam.saved.animation", "b.png");
        post(Kind.SAVED, "voxelcam.saved.animation", "a.png");
        // The SAVED notes push out both busy ones, and posting a.png again lifts it to the top
        // instead of drawing it twice.
        assertEquals(List.of("Saved animation a.png", "Saved animation b.png"), hud());
    }

    @Test
    void notesHoldByKindFadeAndCapWhileFutureOnesWait() {
        note(Kind.SAVED, "s", 0);
        note(Kind.SAVED, "n", 0, "x");
        note(Kind.FAILED, "f", 0);
        note(Kind.REFUSED, "r", 0);
        note(Kind.SAVED, "z", 10_000);
        note(Kind.BUSY, "b", 0);
        // At 0 only the newest three show, and z waits for 10_000. By 1500 BUSY b has gone, which
        // lets n back in. By 4000 only FAILED is left, and it is gone by 6000.
        for (long now : new long[]{0, 1500, 4000, 6000, 10_000}) {
            assertEquals(switch ((int) now) {
                case 0 -> List.of("b", "r", "f");
                case 1500 -> List.of("r", "f", "n");
                case 4000 -> List.of("f");
                case 6000 -> List.of();
                default -> List.of("z");
            }, visibleAt(now).stream().map(Notice::key).toList(), "at " + now);
        }
        var failed = new Notice(Kind.FAILED, "f", List.of(), 0);
        // FAILED, posted at 0, fades over its last 300 ms: full at 5700, half at 5850, none at
        // 6000.
        assertEquals(List.of(1f, .5f, 0f),
                List.of(failed.opacityAt(5700), failed.opacityAt(5850), failed.opacityAt(6000)));
    }

    @Test
    void busyIndicatorKeepsItsMinimumAndMaximum() {
        long t = 1000, none = NOT_BUSY;
        // Never busy shows nothing. Busy since t shows until BUSY_MAX_MILLIS has passed. Busy that
        // ended at t + 200 still shows until BUSY_MIN_SHOW_MILLIS after t. A third argument equal
        // to t hides it, while t - 1 does not.
        assertEquals(List.of(false, true, false, true, false, false, true), List.of(
                showBusyAt(none, none, none, t),
                showBusyAt(t, none, none, t + BUSY_MAX_MILLIS - 1),
                showBusyAt(t, none, none, t + BUSY_MAX_MILLIS),
                showBusyAt(t, t + 200, none, t + BUSY_MIN_SHOW_MILLIS - 1),
                showBusyAt(t, t + 200, none, t + BUSY_MIN_SHOW_MILLIS),
                showBusyAt(t, t + 200, t, t + 300),
                showBusyAt(t, t + 200, t - 1, t + 300)));
    }

    @Test
    void spinnerStepsEvery100MillisRoundEight() {
        // The step is floored hundreds of milliseconds modulo 8: 1234 gives 12 mod 8 = 4, 800
        // gives 0, and -100 floors to -1, which wraps to 7.
        assertEquals(List.of(4, 7, 0, 7),
                List.of(spinnerStepAt(1234), spinnerStepAt(799), spinnerStepAt(800), spinnerStepAt(-100)));
    }
}
