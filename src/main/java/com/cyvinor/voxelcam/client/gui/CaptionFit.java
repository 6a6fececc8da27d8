package com.cyvinor.voxelcam.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

/** Fits a screenshot card's fact line, and the details panel's readout, to the width it has. */
final class CaptionFit {
  static final String ELLIPSIS = "\u2026";
  /** Between the day and the name in a row. */
  static final String NAME_SEPARATOR = " ";
  /** Between a row's values ("1024 \u00d7 576 \u00b7 8.2 MB"). */
  static final String ROW_SEPARATOR = " \u00b7 ";
  /** Between the details panel's facts: a wider gap, as the panel has the room. */
  static final String DETAILS_SEPARATOR = "  \u00b7  ";

  /**
   * One fact of a line.
   *
   * @param rank drop order: the highest rank is hidden first; on a tie the later fact goes first.
   * @param cuttable whether the fact may be shortened with an ellipsis when it is the only one left.
   */
  record Fact(String text, int rank, boolean cuttable) {
  }

  private CaptionFit() {
  }

  /** The card's bottom row: the day leads and is dropped first, the name follows. */
  static List<Fact> rowName(String day, String name) {
    if (day == null) {
      // The name alone may be shortened when it does not fit.
      return List.of(new Fact(name, 0, true));
    }
    // The day has the higher rank, so it is hidden first and the row becomes "… name". A name
    // still too wide then collapses to "…", since neither fact is cuttable.
    return List.of(
      new Fact(day, 1, false),
      new Fact(name, 0, false)
    );
  }

  /** The middle row's values: dimensions, when known, then size. */
  static List<Fact> rowFacts(String dimensions, String size) {
    List<Fact> facts = new ArrayList<>(2);
    // Size has the higher rank, so it is dropped before the dimensions.
    if (dimensions != null) {
      facts.add(new Fact(dimensions, 0, false));
    }
    facts.add(new Fact(size, 1, false));

    return facts;
  }

  /**
   * The details panel, in reading order. Each present fact is ranked by its position, so the later
   * facts are dropped first.
   */
  static List<Fact> details(
    String animation,
    String moment,
    String location,
    String dimensions,
    String size,
    String fileName
  ) {
    List<Fact> facts = new ArrayList<>(6);

    addIfPresent(facts, animation, false);

    addIfPresent(facts, moment, true);
    addIfPresent(facts, location, false);
    addIfPresent(facts, dimensions, false);
    addIfPresent(facts, size, false);
    // The file name last and most droppable.
    addIfPresent(facts, fileName, true);

    return facts;
  }

  private static void addIfPresent(List<Fact> facts, String text, boolean cuttable) {
    // Null and empty texts are skipped, so ranks are the positions among present facts: 0, 1, 2
    // and so on, with no gaps.
    if (text != null && !text.isEmpty()) {
      facts.add(new Fact(text, facts.size(), cuttable));
    }
  }

  /**
   * The richest line that fits: facts are replaced by "…" from the highest rank down until the line
   * fits. When only one fact is left and it still does not fit, it is shortened if cuttable,
   * otherwise it becomes a lone "…"; if even that does not fit, the result is blank.
   */
  static String fit(List<Fact> facts, String separator, int width, ToIntFunction<String> widthOf) {
    if (facts.isEmpty()) {
      return "";
    }

    // Every fact starts shown; a hidden fact renders as "…" in its place.
    boolean[] shown = new boolean[facts.size()];
    Arrays.fill(shown, true);
    int remaining = facts.size();

    while (true) {
      String line = render(facts, shown, separator);
      if (widthOf.applyAsInt(line) <= width) {
        return line;
      }

      // The last fact is never hidden like the others, since that would leave only "…". "last"
      // cannot be null here, because exactly one entry of shown is still true.
      if (remaining == 1) {
        Fact last = null;
        for (int i = 0; i < facts.size(); i++) {
          if (shown[i]) {
            last = facts.get(i);
          }
        }

        if (last.cuttable()) {
          return cut(last.text(), width, widthOf);
        } else {
          // A fact that is not cuttable is never shortened, so it gives way to a lone "…" or to
          // nothing.
          return widthOf.applyAsInt(ELLIPSIS) <= width ? ELLIPSIS : "";
        }
      }

      // The shown fact with the highest rank is hidden, the later one on a tie.
      shown[highestRankedShown(facts, shown)] = false;
      remaining--;
    }
  }

  private static int highestRankedShown(List<Fact> facts, boolean[] shown) {
    int worst = -1;

    for (int i = 0; i < facts.size(); i++) {
      // >= rather than >: on a tie the later fact drops first.
      if (shown[i] && (worst < 0 || facts.get(i).rank() >= facts.get(worst).rank())) {
        worst = i;
      }
    }

    return worst;
  }

  private static String render(List<Fact> facts, boolean[] shown, String separator) {
    StringBuilder line = new StringBuilder();
    boolean inDroppedRun = false;

    for (int i = 0; i < facts.size(); i++) {
      // A run of hidden facts collapses into a single "…".
      if (!shown[i] && inDroppedRun) {
        continue;
      }

      // Only the first hidden fact of a run prints "…". For example, A, B, C with B and C hidden
      // renders "A · …".
      inDroppedRun = !shown[i];

      if (!line.isEmpty()) {
        line.append(separator);
      }
      line.append(shown[i] ? facts.get(i).text() : ELLIPSIS);
    }

    return line.toString();
  }

  /** Widest prefix plus one "…" that fits, found by binary search. */
  private static String cut(String text, int width, ToIntFunction<String> widthOf) {
    int fits = 0;
    int doesNot = text.length();

    // Invariant: a prefix of length "fits" is taken to fit, and one of length "doesNot" never
    // does. The whole text already failed to fit on its own.
    while (doesNot - fits > 1) {
      int mid = (fits + doesNot) >>> 1;
      if (widthOf.applyAsInt(text.substring(0, mid).stripTrailing() + ELLIPSIS) <= width) {
        fits = mid;
      } else {
        doesNot = mid;
      }
    }

    // Not even one character plus "…" fits.
    if (fits == 0) {
      return widthOf.applyAsInt(ELLIPSIS) <= width ? ELLIPSIS : "";
    }

    // Do not cut a surrogate pair between its halves.
    if (Character.isHighSurrogate(text.charAt(fits - 1))) {
      fits--;
    }

    return text.substring(0, fits).stripTrailing() + ELLIPSIS;
  }
}
