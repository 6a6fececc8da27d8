package com.cyvinor.voxelcam.client.screenshot;

import com.cyvinor.voxelcam.client.VoxelCamConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/// Draws the capture status rows in the top-left corner: a recording row while a
/// burst records, otherwise the `Saving…` row while the busy indicator shows, and
/// beneath them the floating notices ([CaptureStatus]). Draws nothing when the
/// HUD option is off or on frames a capture takes (see
/// [CaptureStatus#isFrameCaptured]).
public final class CaptureStatusHud {
    /// Pixels from the screen edge (left and top).
    public static final int MARGIN = 4;
    /// One row's height; rows are [#ROW_GAP] apart.
    public static final int ROW_HEIGHT = 13;
    /**
     * The vertical gap between stacked rows.
     */
    private static final int ROW_GAP = 2;
    private static final int PADDING = 5;
    private static final int ACCENT_WIDTH = 2;

    // Translucent dark plate behind the text.
    private static final int PLATE = 0xD0_101010;
    // White text.
    private static final int TEXT = 0xFF_FFFFFF;
    /**
     * A "failed" note gets light red text as well as a red accent.
     */
    private static final int TEXT_FAILED = 0xFF_FF9C9C;
    // The accent strip colour per notice kind.
    private static final int ACCENT_BUSY = 0xFF_B0B0B0;   // grey
    private static final int ACCENT_SAVED = 0xFF_5BC25B;  // green
    private static final int ACCENT_FAILED = 0xFF_E04848; // red
    private static final int ACCENT_REFUSED = 0xFF_E0B040; // amber: refused, not failed
    // The recording row's red.
    private static final int RECORDING_RED = 0xFF_E03C3C;
    // The pulse period, and the recording dot's size.
    private static final int RECORDING_PULSE_MILLIS = 1_000;
    private static final int RECORDING_DOT = 7;
    // The busy spinner: a ring of dots, one lit after another.
    private static final int SPINNER_SIZE = 9;
    private static final int SPINNER_DOT = 2;
    /// The gap between the spinner (or recording dot) and the caption.
    private static final int SPINNER_GAP = 4;
    /// The lit dot's alpha, then the trail behind it: each further step back is
    /// quieter, down to the floor every other dot sits at.
    private static final int[] SPINNER_TRAIL_ALPHA = {255, 176, 112, 56};
    /// Each spinner position's dot offset from the spinner's top-left corner,
    /// clockwise from the top.
    private static final int[][] SPINNER_DOTS = spinnerDots();

    private static final String BUSY_KEY = "voxelcam.hud.saving";
    private static final String RECORDING_KEY = "voxelcam.hud.recording";

    private CaptureStatusHud() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics) {
        // Nothing is drawn on a frame a hidden-UI capture takes.
        if (!VoxelCamConfig.current().captureStatusHud || CaptureStatus.isFrameCaptured()) return;
        Minecraft client = Minecraft.getInstance();
        long now = Util.getMillis();
        int y = MARGIN;
        // The indicator is fixed per frame in CaptureStatus#beforeFrame.
        boolean busy = CaptureStatus.isBusyShowing();
        // A running burst also counts as busy, so its recording row takes the place of the Saving…
        // row and the two never stack.
        if (Burst.isBusy()) {
            extractRecordingRow(graphics, client, y, now);
            y += ROW_HEIGHT + ROW_GAP;
        } else if (busy) {
            extractBusyRow(graphics, client, y, now);
            y += ROW_HEIGHT + ROW_GAP;
        }
        // Newest first; fade is sampled per row. While the busy row shows, busy
        // notes are skipped so the two do not stack.
        List<CaptureStatus.Notice> notices = CaptureStatus.visibleAt(now);
        for (CaptureStatus.Notice notice : notices) {
            if (busy && !Burst.isBusy() && notice.kind() == CaptureStatus.Kind.BUSY) continue;
            extractRow(graphics, client, y, notice.text(), accentFor(notice.kind()),
                    notice.kind() == CaptureStatus.Kind.FAILED ? TEXT_FAILED : TEXT,
                    notice.opacityAt(now));
            y += ROW_HEIGHT + ROW_GAP;
        }
    }

    /// The recording row: a pulsing red dot and a seconds-left readout.
    private static void extractRecordingRow(GuiGraphicsExtractor graphics, Minecraft client, int y, long now) {
        // One decimal place (see [Burst#secondsLeft]).
        String left = String.format(Locale.ROOT, "%.1f", Burst.secondsLeft(now));
        Component text = Component.translatable(RECORDING_KEY, left);
        int contentLeft = MARGIN + ACCENT_WIDTH + PADDING;
        int textLeft = contentLeft + RECORDING_DOT + SPINNER_GAP;
        // The plate stops at the right margin on narrow screens.
        int right = Math.min(textLeft + client.font.width(text) + PADDING, graphics.guiWidth() - MARGIN);

        graphics.fill(MARGIN, y, right, y + ROW_HEIGHT, PLATE);
        graphics.fill(MARGIN, y, MARGIN + ACCENT_WIDTH, y + ROW_HEIGHT, RECORDING_RED);

        // A round dot built from three overlapping rectangles, its alpha pulsing
        // between dim and full.
        double phase = (now % RECORDING_PULSE_MILLIS) / (double) RECORDING_PULSE_MILLIS;
        // Alpha runs from 255 at the start of each second down to 144 halfway through, then back
        // up.
        int alpha = (int) Math.round(144 + 111 * (0.5 + 0.5 * Math.cos(phase * Math.PI * 2)));
        // The pulse alpha replaces the red's own alpha.
        int dotColor = (alpha << 24) | (RECORDING_RED & 0x00_FFFFFF);
        int top = y + 3;
        // The three rectangles are 3x7, 5x5 and 7x3, centred together. They make a rough disc
        // RECORDING_DOT pixels across.
        graphics.fill(contentLeft + 2, top, contentLeft + 5, top + RECORDING_DOT, dotColor);
        graphics.fill(contentLeft + 1, top + 1, contentLeft + 6, top + 6, dotColor);
        graphics.fill(contentLeft, top + 2, contentLeft + RECORDING_DOT, top + 5, dotColor);

        graphics.text(client.font, text, textLeft, y + 3, TEXT, false);
    }

    /// The busy row: the spinner and its label. The lit dot circles clockwise,
    /// one step per [CaptureStatus#SPINNER_STEP_MILLIS] (see
    /// [CaptureStatus#spinnerStepAt]), with a fading trail behind it.
    private static void extractBusyRow(GuiGraphicsExtractor graphics, Minecraft client, int y, long now) {
        Component text = Component.translatable(BUSY_KEY);
        int contentLeft = MARGIN + ACCENT_WIDTH + PADDING;
        int textLeft = contentLeft + SPINNER_SIZE + SPINNER_GAP;
        int right = Math.min(textLeft + client.font.width(text) + PADDING, graphics.guiWidth() - MARGIN);

        graphics.fill(MARGIN, y, right, y + ROW_HEIGHT, PLATE);
        graphics.fill(MARGIN, y, MARGIN + ACCENT_WIDTH, y + ROW_HEIGHT, ACCENT_BUSY);

        // Each dot's alpha depends on how many steps it lies behind the lit one.
        int top = y + (ROW_HEIGHT - SPINNER_SIZE) / 2;
        int lit = CaptureStatus.spinnerStepAt(now);
        for (int i = 0; i < SPINNER_DOTS.length; i++) {
            // For example, with lit = 2, dot 1 is 1 step behind (alpha 176). Dot 3 is 7 steps
            // behind and is clamped to the floor alpha of 56.
            int behind = Math.floorMod(lit - i, SPINNER_DOTS.length);
            int alpha = SPINNER_TRAIL_ALPHA[Math.min(behind, SPINNER_TRAIL_ALPHA.length - 1)];
            int x = contentLeft + SPINNER_DOTS[i][0];
            int dotY = top + SPINNER_DOTS[i][1];
            graphics.fill(x, dotY, x + SPINNER_DOT, dotY + SPINNER_DOT, (alpha << 24) | (TEXT & 0x00_FFFFFF));
        }

        graphics.text(client.font, text, textLeft, y + 3, TEXT, false);
    }

    /// The spinner's dots laid on a ring: one per [CaptureStatus#SPINNER_STEPS],
    /// clockwise from the top, centred so each dot stays inside the
    /// `SPINNER_SIZE`-pixel square.
    private static int[][] spinnerDots() {
        int count = CaptureStatus.SPINNER_STEPS;
        // The centre is (9 - 2) / 2 = 3.5 and the radius is the same. Offsets therefore span 0..7,
        // and a 2-pixel dot ends at 9. For example, position 0 rounds to (4, 0).
        double centre = (SPINNER_SIZE - SPINNER_DOT) / 2.0;
        double radius = centre;
        int[][] dots = new int[count][];
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2 * i / count;
            dots[i] = new int[]{
                    (int) Math.round(centre + radius * Math.sin(angle)),
                    (int) Math.round(centre - radius * Math.cos(angle))};
        }
        return dots;
    }

    /// One notice row: plate, accent strip and text, faded together.
    private static void extractRow(GuiGraphicsExtractor graphics, Minecraft client, int y,
                                   Component text, int accent, int textColor, float opacity) {
        // A fully faded row is skipped. fade would otherwise raise its alpha to the floor of 8 and
        // leave a faint ghost.
        if (opacity <= 0f) return;
        // The width follows the text, clamped below like the other rows.
        int width = ACCENT_WIDTH + PADDING + client.font.width(text) + PADDING;
        int right = Math.min(MARGIN + width, graphics.guiWidth() - MARGIN);

        graphics.fill(MARGIN, y, right, y + ROW_HEIGHT, fade(PLATE, opacity));
        graphics.fill(MARGIN, y, MARGIN + ACCENT_WIDTH, y + ROW_HEIGHT, fade(accent, opacity));
        graphics.text(client.font, text, MARGIN + ACCENT_WIDTH + PADDING, y + 3, fade(textColor, opacity), false);
    }

    private static int accentFor(CaptureStatus.Kind kind) {
        return switch (kind) {
            case BUSY -> ACCENT_BUSY;
            case SAVED -> ACCENT_SAVED;
            case FAILED -> ACCENT_FAILED;
            case REFUSED -> ACCENT_REFUSED;
        };
    }

    /// Scales an ARGB colour's alpha by [opacity] (see [CaptureStatus.Notice#opacityAt]).
    private static int fade(int argb, float opacity) {
        // The alpha never drops below 8 while the row is drawn at all.
        int alpha = Math.max(8, Math.round(((argb >>> 24) & 0xFF) * opacity));
        // The colour's RGB is kept, and only the alpha is replaced.
        return (alpha << 24) | (argb & 0x00_FFFFFF);
    }
}
