/*
 * Checks the image helpers: PngEncoder's output and row filters, PngDimensions' header reading,
 * FramePatch's diff and compositing, and ArgbImages.downscale. Encoded bytes are decoded with
 * ImageIO, so the encoder is judged by a standard PNG reader.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngTest {
    @TempDir
    File dir;

    @Test
    void rgbAndRgbaImagesReadBackPixelForPixel() throws Exception {
        // Grey rows in pairs (above, row) that make each of the five filters the cheapest.
        int[] argb = {10, 10, 255, 1, 50, 90, 50, 90, 40, 40, 20, 40, 100, 100, 120, 120};
        int w = 2, h = 8;
        // Each grey level g becomes opaque g * 0x010101, so 90 gives 0xFF5A5A5A.
        for (int i = 0; i < argb.length; i++) argb[i] = 0xFF000000 | argb[i] * 0x010101;
        for (int alpha : new int[]{0xFF, 0x40}) {
            argb[3] = argb[3] & 0xFFFFFF | alpha << 24;
            byte[] png = PngEncoder.encode(argb, w, h);
            // Byte 25 is IHDR's colour type: 2 (RGB) for the all-opaque pass, and 6 (RGBA) once
            // pixel 3 is translucent.
            assertEquals(alpha == 0xFF ? 2 : 6, png[25]);
            assertArrayEquals(argb, ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0, w, h, null, 0, w));
        }
        assertThrows(IllegalArgumentException.class, () -> PngEncoder.encode(new int[5], 2, 3));
    }

    private static int filter(int x0, int x1, int b0, int b1) {
        // The row comes first and the row above second; byte 0 of the result is the filter type.
        return PngEncoder.filterRow(new byte[]{(byte) x0, (byte) x1}, new byte[]{(byte) b0, (byte) b1}, 1, new byte[5][3])[0];
    }

    @Test
    void eachRowFilterWinsWhereItIsCheapest() {
        // Up wins on (50, 90) under an identical row, since it leaves all zeros. For (20, 40)
        // under (40, 40), Average leaves 20 - 20 = 0 and 40 - 30 = 10.
        assertEquals(List.of(0, 1, 2, 3, 4), List.of(filter(255, 1, 10, 10), filter(10, 10, 0, 0),
                filter(50, 90, 50, 90), filter(20, 40, 40, 40), filter(120, 120, 100, 100)));
    }

    @Test
    void dimensionsComeFromAGoodHeaderOnly() throws Exception {
        byte[] png = PngEncoder.encode(new int[6], 3, 2);
        File good = new File(dir, "good.png"), shortFile = new File(dir, "short.png"), other = new File(dir, "other.png");
        Files.write(good.toPath(), png);
        // Twenty bytes are too short to hold the header's width and height; the next line breaks
        // the signature's second byte.
        Files.write(shortFile.toPath(), Arrays.copyOf(png, 20));
        png[1] = 'Q';
        Files.write(other.toPath(), png);
        assertEquals(new PngDimensions.Dimensions(3, 2), PngDimensions.read(good));
        assertNull(PngDimensions.read(shortFile));
        assertNull(PngDimensions.read(other));
        assertNull(PngDimensions.read(new File(dir, "missing.png")));
    }

    private static List<Object> fields(FramePatch p) {
        return List.of(p.x(), p.y(), p.width(), p.height(), Arrays.toString(p.pixels()));
    }

    @Test
    void patchCoversChangesFromAnEvenOriginWithUnchangedPixelsClear() {
        int[] before = new int[30];
        Arrays.fill(before, 0xFF111111);
        int[] after = before.clone();
        after[6 + 3] = 0xFFAA0000;
        after[18 + 4] = 0xFF00BB00;
        int[] expected = new int[12];
        expected[4] = 0xFFAA0000;
        expected[11] = 0xFF00BB00;
        // Changes at (3, 1) and (4, 3) of the 6 by 5 frame give origin (2, 0), rounded down to
        // even, and a 3 by 4 patch. The changes land at 1 * 3 + 1 = 4 and 3 * 3 + 2 = 11.
        assertEquals(fields(new FramePatch(2, 0, 3, 4, expected)), fields(FramePatch.between(before, after, 6, 5)));
        // Identical frames still give a 1 by 1 transparent patch at the origin.
        assertEquals(fields(new FramePatch(0, 0, 1, 1, new int[1])), fields(FramePatch.between(before, before, 6, 5)));
    }

    @Test
    void compositeBlendsOrCopies() {
        var patch = new FramePatch(1, 0, 3, 1, new int[]{0, 0x80FF0000, 0xFF123456});
        for (boolean blend : new boolean[]{true, false}) {
            int[] canvas = new int[4];
            Arrays.fill(canvas, 0xFF0000FF);
            patch.composite(canvas, 4, blend);
            // Blending leaves blue under the transparent pixel and mixes half red into 0xFF80007F.
            // Copying writes the raw values, alpha and all.
            assertArrayEquals(blend ? new int[]{0xFF0000FF, 0xFF0000FF, 0xFF80007F, 0xFF123456}
                    : new int[]{0xFF0000FF, 0, 0x80FF0000, 0xFF123456}, canvas);
        }
    }

    @Test
    void downscaleAveragesByCoverageAndIsOpaque() {
        // The transparent pixel counts as black at full weight, so (0 + 255) / 2 gives 0x80, and
        // the result is opaque.
        assertArrayEquals(new int[]{0xFF808080}, ArgbImages.downscale(new int[]{0, 0x80FFFFFF}, 2, 1, 1, 1));
        int[] src = {0xFF000000, 0xFF000030, 0xFF000060, 0xFF000060, 0xFF000090, 0xFF0000C0};
        // The first output pixel covers column 0 and half of column 1 over both rows: (0 + 24 + 96
        // + 72) / 3 = 64 = 0x40.
        assertArrayEquals(new int[]{0xFF000040, 0xFF000080}, ArgbImages.downscale(src, 3, 2, 2, 1));
    }
}
