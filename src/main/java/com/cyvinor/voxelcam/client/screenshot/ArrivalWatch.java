package com.cyvinor.voxelcam.client.screenshot;

/**
 * Decides, tick by tick after a screen closes, whether the world around the player has finished appearing.
 *
 * <p>The view counts as arrived once the visible chunk section count has held steady for a while and the
 * portal effect is fully gone. Moving too far away or waiting too long gives up.</p>
 */
final class ArrivalWatch {

    /** How long the chunk counts have to be unchanging, in ticks. Half a second. */
    static final int STEADY_TICKS = 10;

    /** How far the player may move from where they were first seen before the watch gives up. */
    static final double WANDER_BLOCKS = 8.0;

    /** How long to wait for an arrival, in ticks. 30 seconds. */
    static final int TIMEOUT_TICKS = 600;

    /** What the watch concluded this tick. */
    enum Progress {
        /** Still waiting. Keep feeding it ticks. */
        ARRIVING,
        /** The counts are steady and the portal effect is gone. */
        IN_VIEW,
        /** Timed out or the player moved too far. Stop watching. */
        LOST
    }

    /**
     * -1 never equals a real count, so the first compared tick always starts from zero.
     */
    private int lastVisible = -1;
    private int steadyTicks;
    private boolean hasOrigin;
    private double originX;
    private double originZ;

    /**
     * Considers one tick and reports where the arrival stands.
     *
     * @param ticksSinceScreenClosed how long since the screen was closed
     * @param visibleSections the most recent count of visible chunk sections
     * @param portalOverlay the remaining strength of the portal effect
     * @param x where the player is
     * @param z where the player is
     */
    Progress observe(int ticksSinceScreenClosed, int visibleSections, float portalOverlay, double x, double z) {
        // Checked first, so a timeout wins even when the view is steady.
        if (ticksSinceScreenClosed >= TIMEOUT_TICKS) {
            return Progress.LOST;
        }
        if (ticksSinceScreenClosed >= 1) {
            // The origin is taken on the first tick after the screen closed, not on the closing tick itself.
            if (!hasOrigin) {
                hasOrigin = true;
                originX = x;
                originZ = z;
            }
            double dx = x - originX;
            double dz = z - originZ;
            // Squared distance on x and z only, so height changes never count as wandering.
            if (dx * dx + dz * dz > WANDER_BLOCKS * WANDER_BLOCKS) {
                return Progress.LOST;
            }
        }
        if (ticksSinceScreenClosed < 2) {
            // Too early to compare counts.
            lastVisible = -1;
            steadyTicks = 0;
            return Progress.ARRIVING;
        }
        // A count of zero or less never counts towards being steady.
        if (visibleSections <= 0 || visibleSections != lastVisible) {
            steadyTicks = 0;
        } else {
            steadyTicks++;
        }
        lastVisible = visibleSections;
        // Counting starts at tick 2, so the earliest IN_VIEW is tick 12. The portal check comes
        // last, so steadyTicks keeps climbing while the effect fades.
        return steadyTicks >= STEADY_TICKS && portalOverlay <= 0.0F ? Progress.IN_VIEW : Progress.ARRIVING;
    }
}
