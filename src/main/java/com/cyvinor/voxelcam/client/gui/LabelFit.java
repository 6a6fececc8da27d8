package com.cyvinor.voxelcam.client.gui;

/** Chooses between a widget label and its ".short" variant depending on the room available. */
final class LabelFit {
  /** A button's own text inset, per side. */
  static final int BUTTON_INSET = 2;
  /** An edit box's text inset from its left edge. */
  static final int EDIT_BOX_TEXT_X = 4;

  private LabelFit() {
  }

  /** The room a button's own label may occupy, between its insets. */
  static int buttonRoom(int buttonWidth) {
    return buttonWidth - 2 * BUTTON_INSET;
  }

  /** The room a hint gets in a box plus the gap to the next widget, less the text inset. */
  static int hintRoom(int boxWidth, int gapToNext) {
    // A hint may run past its box into the gap before the next widget.
    return boxWidth + gapToNext - EDIT_BOX_TEXT_X;
  }

  /**
   * The ".short" key when the full label does not fit and the short one is narrower; otherwise the
   * full key.
   */
  static String keyFor(String key, int room, int fullWidth, int shortWidth) {
    // The short key is used only when it is actually narrower. A short label no narrower than the
    // full one keeps the full key, even if that overflows.
    return (fullWidth > room && shortWidth < fullWidth) ? key + ".short" : key;
  }
}
