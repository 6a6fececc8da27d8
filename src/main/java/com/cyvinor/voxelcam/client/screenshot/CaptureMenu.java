/*
 * Reports that the capture menu never makes a frame a capture: capturesThisFrame always returns
 * false.
 */
package com.cyvinor.voxelcam.client.screenshot;

/// The capture menu, a part of the larger program that is not in this code.
public final class CaptureMenu {
    private CaptureMenu() {}

    /// Always false: nothing in this code opens the capture menu.
    public static boolean capturesThisFrame() {
        return false;
    }
}
