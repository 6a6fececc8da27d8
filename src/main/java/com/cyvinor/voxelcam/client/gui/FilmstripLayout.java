/*
 * Computes the filmstrip's widths from the preview width. The action widget gets at most 96 pixels
 * of what is left beside two scroll buttons and one cell, and the cells fill the rest.
 */
package com.cyvinor.voxelcam.client.gui;

/** Sizes the preview card's bottom filmstrip so its fixed-size widgets yield to one another instead of overlapping. */
final class FilmstripLayout {
  static final int CELL_SIZE = 34;
  static final int CELL_GAP = 3;
  static final int SCROLL_BUTTON_WIDTH = 16;
  static final int ROW_GAP = 6;
  static final int MAX_ACTION_WIDTH = 96;

  private FilmstripLayout() {
  }

  static int actionWidth(int previewWidth) {
    int scrollButtons = SCROLL_BUTTON_WIDTH * 2 + ROW_GAP * 2;
    int besideOneCell = previewWidth - scrollButtons - CELL_SIZE - ROW_GAP;
    return Math.max(0, Math.min(MAX_ACTION_WIDTH, besideOneCell));
  }

  static int cellCapacity(int previewWidth) {
    int scrollButtons = SCROLL_BUTTON_WIDTH * 2 + ROW_GAP * 2;
    int available = previewWidth - actionWidth(previewWidth) - ROW_GAP - scrollButtons;
    // Adding one CELL_GAP counts only the gaps between cells. For example, width 300 leaves 154,
    // and (154+3)/37 gives 4 cells.
    return Math.max(0, (available + CELL_GAP) / (CELL_SIZE + CELL_GAP));
  }
}
