/*
 * Checks pure layout rules on plain numbers: how CaptionFit drops or cuts facts to fit a width,
 * the sizes FilmstripLayout and LabelFit give, and LateShare's checks on which upload and which
 * popup still count.
 */
package com.cyvinor.voxelcam.client.gui;

import static com.cyvinor.voxelcam.client.gui.CaptionFit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class LayoutRulesTest {
    /**
     * Measuring with String::length makes every char one unit wide, so the widths below are char
     * counts and the ellipsis counts as one.
     */
    private static String fit(List<Fact> facts, String sep, int width) {
        return CaptionFit.fit(facts, sep, width, String::length);
    }

    @Test
    void captionDropsHighestRankFirstAndCollapsesRuns() {
        List<Fact> d = details("APNG", "Boss", "Nether", "10x5", "8 MB", "shot.png");
        assertEquals("APNG · Boss · Nether · 10x5 · 8 MB · shot.png", fit(d, ROW_SEPARATOR, 45));
        assertEquals("APNG · Boss · Nether · 10x5 · 8 MB · …", fit(d, ROW_SEPARATOR, 40));
        // The full row is exactly 45 long. At 30, also keeping 10x5 would give 31 characters, so
        // it is dropped as well, and the dropped tail collapses into one ellipsis: 23 + 1 = 24.
        assertEquals("APNG · Boss · Nether · …", fit(d, ROW_SEPARATOR, 30));
        // "1024 × 576 · 8.2 MB" is 19 long, one over 18, so the size is dropped: 10 + 3 + 1 = 14.
        assertEquals("1024 × 576 · …", fit(rowFacts("1024 × 576", "8.2 MB"), ROW_SEPARATOR, 18));
        assertEquals("a · …", fit(List.of(new Fact("a", 0, false), new Fact("bb", 0, false)), ROW_SEPARATOR, 5));
        List<Fact> row = rowName("Today", "Sunset");
        // For names the ellipsis stands in front of what is kept. At 7 even "… Sunset" (8) is too
        // long, and at 0 not even the lone ellipsis fits.
        assertEquals("… Sunset", fit(row, NAME_SEPARATOR, 11));
        assertEquals(List.of("…", ""), List.of(fit(row, NAME_SEPARATOR, 7), fit(row, NAME_SEPARATOR, 0)));
        assertEquals("", fit(List.of(), ROW_SEPARATOR, 100));
    }

    @Test
    void captionCutsCuttableLastFact() {
        List<Fact> d = details(null, "Wither slain", null, "", null, "x.png");
        assertEquals("Wither…", fit(d, DETAILS_SEPARATOR, 8));
        // Keeping the first half of the surrogate pair would still fit in 4 chars, yet the cut
        // falls before the whole pair.
        assertEquals("ab…", fit(rowName(null, "ab\uD83D\uDE00cd"), NAME_SEPARATOR, 4));
        assertEquals(List.of("…", ""), List.of(fit(d, DETAILS_SEPARATOR, 1), fit(d, DETAILS_SEPARATOR, 0)));
    }

    @Test
    void filmstripAndLabels() {
        assertEquals(List.of(96, 66, 0), List.of(FilmstripLayout.actionWidth(200),
            FilmstripLayout.actionWidth(150), FilmstripLayout.actionWidth(50)));
        assertEquals(List.of(6, 1, 1, 0, 0), List.of(FilmstripLayout.cellCapacity(400),
            FilmstripLayout.cellCapacity(200), FilmstripLayout.cellCapacity(84),
            FilmstripLayout.cellCapacity(83), FilmstripLayout.cellCapacity(10)));
        assertEquals(List.of("k.short", "k", "k"), List.of(LabelFit.keyFor("k", 50, 60, 40),
            LabelFit.keyFor("k", 60, 60, 40), LabelFit.keyFor("k", 50, 60, 60)));
        assertEquals(102, LabelFit.hintRoom(100, 6));
    }

    @Test
    void lateShare() {
        int first = LateShare.beginUpload(), latest = LateShare.beginUpload();
        assertFalse(LateShare.mayCopyLink(first, true));
        assertTrue(LateShare.mayCopyLink(latest, true));
        assertFalse(LateShare.mayCopyLink(latest, false));
        Object popup = new Object(), prompt = new Object();
        assertTrue(LateShare.popupStillOpen(false, popup, popup, prompt));
        assertTrue(LateShare.popupStillOpen(false, prompt, popup, prompt));
        assertFalse(LateShare.popupStillOpen(true, popup, popup, prompt));
        // A null current screen does not match a null prompt.
        assertFalse(LateShare.popupStillOpen(false, null, popup, null));
        // A distinct but equal string fails, so the popup is matched by identity, not by equals.
        assertFalse(LateShare.popupStillOpen(false, new String("p"), "p", null));
    }
}
