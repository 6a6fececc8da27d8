/*
 * Answers the big screenshot queries; both return false, so callers asking whether one is
 * capturing or busy always get no.
 */
package com.cyvinor.voxelcam.client.screenshot;

/// The big screenshot, a part of the larger program that is not in this code.
public final class BigScreenshot {
    private BigScreenshot() {}

    /// Always false: nothing in this code starts a big screenshot.
    public static boolean isCapturing() {
        return false;
    }

    /// Always false: nothing in this code starts a big screenshot.
    public static boolean isBusy() {
        return false;
    }
}
