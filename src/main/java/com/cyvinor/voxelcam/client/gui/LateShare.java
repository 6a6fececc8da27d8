package com.cyvinor.voxelcam.client.gui;

/** The rule for whether a finished upload may still copy its link to the clipboard. */
final class LateShare {
  /**
   * This counter is static and shared by every popup. An earlier upload that finishes after a
   * later one began never copies its link.
   */
  private static int latestUpload;

  private LateShare() {
  }

  /** Issues a new upload number; only the latest one counts. */
  static int beginUpload() {
    return ++latestUpload;
  }

  /** Whether a finished upload may still put its link on the clipboard: the prompt is open, and it is the latest upload. */
  static boolean mayCopyLink(int upload, boolean popupStillOpen) {
    return popupStillOpen && upload == latestUpload;
  }

  /**
   * Whether the prompt is still standing: not closed, and the current screen is either the popup
   * itself or the size prompt raised from it.
   */
  static boolean popupStillOpen(boolean closed, Object currentScreen, Object popup, Object ownSizePrompt) {
    // The screens are compared by identity, so only these exact screen objects count.
    return !closed && currentScreen != null && (currentScreen == popup || currentScreen == ownSizePrompt);
  }
}
