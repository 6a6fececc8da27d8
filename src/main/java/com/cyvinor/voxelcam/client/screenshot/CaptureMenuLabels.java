package com.cyvinor.voxelcam.client.screenshot;

import java.util.Arrays;

/**
 * Places the capture-menu option labels around the wedge ring, keeping them off the hotbar.
 */
final class CaptureMenuLabels {

    /** Height of a text line. */
    static final int LINE_HEIGHT = 9;

    /** Screen distance from the centre to an option label. */
    static final int OPTION_LABEL_RADIUS = 104;

    private CaptureMenuLabels() {}

    /**
     * Angle of an option's label, measured clockwise from straight up, centred in that option's share of its wedge.
     */
    static double optionAngle(int wedgeCount, int wedgeIndex, int optionCount, int option) {
        double wedgeWidth = 2.0 * Math.PI / wedgeCount;
        double optionWidth = wedgeWidth / optionCount;
        // Wedge 0 is centred on straight up. For example, with 4 wedges and 2 options, option 0 of
        // wedge 0 sits at -π/4 + π/8 = -π/8.
        return wedgeIndex * wedgeWidth - wedgeWidth / 2.0 + optionWidth * (option + 0.5);
    }

    /**
     * The label box on the given ray, pulled inward toward the centre one pixel at a time while it overlaps the
     * hotbar.
     */
    static int[] plate(double angle, int radius, int textWidth, int guiWidth, int guiHeight) {
        int[] plate = placeOnRay(angle, radius, textWidth, guiWidth, guiHeight);
        // The loop stops at radius 1, so a box that still overlaps the hotbar there is returned as
        // it is.
        for (int pulled = radius - 1; pulled > 0 && onHotbar(plate, guiWidth, guiHeight); pulled--) {
            plate = placeOnRay(angle, pulled, textWidth, guiWidth, guiHeight);
        }
        return plate;
    }

    /**
     * Radius per option label: 90, or, for a label pulled in off the hotbar, its box's distance from the centre
     * when that is smaller.
     */
    static int[] optionRadii(int wedgeCount, int wedgeIndex, int[] textWidths, int guiWidth, int guiHeight) {
        int[] radii = new int[textWidths.length];
        for (int i = 0; i < textWidths.length; i++) {
            double angle = optionAngle(wedgeCount, wedgeIndex, textWidths.length, i);
            int[] plate = plate(angle, OPTION_LABEL_RADIUS, textWidths[i], guiWidth, guiHeight);
            // A label counts as pulled only if the loop changed its box; screen clamping alone
            // gives equal arrays.
            boolean pulled = !Arrays.equals(plate, placeOnRay(angle, OPTION_LABEL_RADIUS, textWidths[i], guiWidth, guiHeight));
            // Truncated, never rounded up.
            radii[i] = pulled ? Math.min(OPTION_LABEL_RADIUS - 14, (int) Math.floor(nearestDistance(plate, guiWidth, guiHeight))) : OPTION_LABEL_RADIUS - 14;
        }
        return radii;
    }

    /** Distance from the screen centre to the nearest point of the box (0 when it covers it). */
    static double nearestDistance(int[] plate, int guiWidth, int guiHeight) {
        // The halving is done in integers first, so on a 427-wide screen the centre is 213.
        double centreX = guiWidth / 2, centreY = guiHeight / 2;
        double x = Math.max(plate[0], Math.min(plate[2], centreX));
        double y = Math.max(plate[1], Math.min(plate[3], centreY));
        return Math.hypot(x - centreX, y - centreY);
    }

    /** {left, top, right, bottom} of the label box on the ray, clamped to the screen. */
    private static int[] placeOnRay(double angle, int radius, int textWidth, int guiWidth, int guiHeight) {
        int half = textWidth / 2 + 4;
        int x = guiWidth / 2 + (int) Math.round(Math.sin(angle) * radius);
        // Screen y grows downward, hence the minus on the cosine.
        int y = guiHeight / 2 - (int) Math.round(Math.cos(angle)  * radius) - 4;
        // These clamps keep the box at least 2 pixels inside each screen edge.
        x = Math.max(half + 2, Math.min(guiWidth - half - 2, x));
        y = Math.max(2, Math.min(guiHeight - LINE_HEIGHT - 4, y));
        return new int[] { x - half, y - 3, x + half, y + LINE_HEIGHT + 1 };
    }

    /** Whether the box overlaps the hotbar area at the bottom of the screen. */
    private static boolean onHotbar(int[] plate, int guiWidth, int guiHeight) {
        // The comparisons are strict, so a box that only touches the 182-wide, 39-high area does
        // not count.
        return plate[0] < guiWidth / 2 + 91 && plate[2] > guiWidth / 2 - 91 && plate[3] > guiHeight - 39;
    }
}
