/*
 * Pins CaptureMenuLabels and ArrivalWatch to fixed numbers. The ArrivalWatch tests walk one watch
 * through consecutive ticks with feed, so each call builds on the state that earlier calls left.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static com.cyvinor.voxelcam.client.screenshot.ArrivalWatch.Progress.*;
import static com.cyvinor.voxelcam.client.screenshot.CaptureMenuLabels.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvinor.voxelcam.client.screenshot.ArrivalWatch.Progress;
import org.junit.jupiter.api.Test;

class CaptureRulesTest {
    @Test
    void labelsStayOffHotbarAndOnScreen() {
        assertEquals(Math.PI, optionAngle(4, 2, 1, 0), 1e-9);
        assertEquals(-Math.PI / 8, optionAngle(4, 0, 2, 0), 1e-9);
        int[] p = plate(Math.PI, OPTION_LABEL_RADIUS, 40, 427, 240);
        // Index 3 of the plate must stay at least 39 above the bottom edge of the 240-high GUI.
        assertTrue(p[3] <= 240 - 39, "off the hotbar");
        int r = optionRadii(4, 2, new int[] {40}, 427, 240)[0];
        // A 40-wide label's radius drops below OPTION_LABEL_RADIUS - 14, to exactly its plate's
        // truncated nearestDistance; the 300-wide label below keeps OPTION_LABEL_RADIUS - 14.
        assertTrue(r < OPTION_LABEL_RADIUS - 14 && r == (int) nearestDistance(p, 427, 240), "radius " + r);
        assertEquals(425, plate(Math.PI / 2, OPTION_LABEL_RADIUS, 300, 427, 240)[2]);
        assertEquals(OPTION_LABEL_RADIUS - 14, optionRadii(4, 1, new int[] {300}, 427, 240)[0]);
        // These numbers fit a distance measured from the screen centre: for 30 by 20 the centre is
        // (15, 10), which is 5 past the box's right edge at 10.
        assertEquals(0, nearestDistance(new int[] {0, 0, 10, 10}, 21, 21));
        assertEquals(5, nearestDistance(new int[] {0, 0, 10, 10}, 30, 20));
    }

    /**
     * Observes every tick from from to to inclusive and returns only the last tick's Progress, or
     * null when from exceeds to.
     */
    private static Progress feed(ArrivalWatch w, int from, int to, int count, float overlay) {
        Progress p = null;
        for (int t = from; t <= to; t++) {
            p = w.observe(t, count, overlay, 0, 0);
        }
        return p;
    }

    @Test
    void arrivesOnceSteady() {
        ArrivalWatch w = new ArrivalWatch();
        assertEquals(ARRIVING, feed(w, 0, 11, 50, 0));
        assertEquals(IN_VIEW, feed(w, 12, 12, 50, 0));
        assertEquals(LOST, feed(w, 13, ArrivalWatch.TIMEOUT_TICKS, 50, 0));
    }

    @Test
    void portalAndUnsteadyCountsHoldOff() {
        ArrivalWatch w = new ArrivalWatch();
        // With overlay at 0.5 the watch stays ARRIVING through 31 steady ticks, then turns IN_VIEW
        // on the first clear tick; a count change to 51 sends it back to ARRIVING until tick 42.
        assertEquals(ARRIVING, feed(w, 0, 30, 50, 0.5f));
        assertEquals(IN_VIEW, feed(w, 31, 31, 50, 0));
        assertEquals(ARRIVING, feed(w, 32, 32, 51, 0));
        assertEquals(ARRIVING, feed(w, 33, 41, 51, 0));
        assertEquals(IN_VIEW, feed(w, 42, 42, 51, 0));
        assertEquals(ARRIVING, feed(new ArrivalWatch(), 0, 30, 0, 0));
    }

    @Test
    void wanderingLoses() {
        ArrivalWatch w = new ArrivalWatch();
        assertEquals(ARRIVING, w.observe(0, 50, 0, 100, 100));
        assertEquals(ARRIVING, w.observe(1, 50, 0, 0, 0));
        assertEquals(ARRIVING, w.observe(2, 50, 0, ArrivalWatch.WANDER_BLOCKS, 0));
        assertEquals(LOST, w.observe(3, 50, 0, 6, 6));
    }
}
