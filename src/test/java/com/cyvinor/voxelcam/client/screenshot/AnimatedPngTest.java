/*
 * Checks AnimatedPng end to end on tiny images. export folds a key PNG and later frames into an
 * animated PNG with a WebP beside it, and splitFrames reads the frame patches back. Compositing
 * those patches with FramePatch must rebuild every frame exactly. Further tests cover inputs that
 * splitFrames must reject, the delay rules, and when a WebP counts as the sharing copy.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static com.cyvinor.voxelcam.client.screenshot.AnimatedPng.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnimatedPngTest {
    @TempDir
    File dir;

    /**
     * Splices the tags in after byte 33, where ScreenshotHandler.write puts them; tags alternate
     * key and value, so their count must be even.
     */
    static File png(File dir, String name, int[] argb, int w, int h, String... tags) throws IOException {
        byte[] p = PngEncoder.encode(argb, w, h);
        var out = new ByteArrayOutputStream();
        out.write(p, 0, 33);
        for (int i = 0; i < tags.length; i += 2) out.writeBytes(PngTextChunk.iTXtChunk(tags[i], tags[i + 1]));
        out.write(p, 33, p.length - 33);
        File f = new File(dir, name);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    /// Three 8x6 frames: the second changes x 3-4, y 1-2; the third pixel (7, 5).
    static int[][] frames() {
        int[][] f = new int[3][];
        f[0] = new int[48];
        for (int i = 0; i < 48; i++) f[0][i] = 0xFF000000 | i * 0x50403;
        f[1] = f[0].clone();
        // Indices are y * 8 + x: 11 and 12 are (3, 1) and (4, 1), and 19 and 20 are the row below.
        for (int i : new int[]{11, 12, 19, 20}) f[1][i] = 0xFFFF0000;
        f[2] = f[1].clone();
        f[2][47] = 0xFF0000FF;
        return f;
    }

    static File animate(File dir, int w, int h, int[]... frames) throws IOException {
        List<File> rest = new ArrayList<>();
        for (int i = 1; i < frames.length; i++) rest.add(png(dir, "f" + i + ".png", frames[i], w, h));
        return export(png(dir, "key.png", frames[0], w, h), rest, AnimationPreview::argbOf).apng();
    }

    @Test
    void exportsAnUntaggedBurstAndSplitsItBack() throws Exception {
        int[][] f = frames();
        File key = png(dir, "shot.png", f[0], 8, 6, "voxelcam:starred", "true", "voxelcam:moment", "boss");
        // The later frames are listed out of order, yet they come back as a.png's, then b.png's.
        List<File> rest = List.of(png(dir, "b.png", f[2], 8, 6), png(dir, "a.png", f[1], 8, 6));
        Exported out = export(key, rest, AnimationPreview::argbOf);
        assertEquals("shot_animation.png", out.apng().getName());
        assertEquals(webpBeside(out.apng()), out.webp());
        assertEquals(out.webp(), sharingCopyOf(out.apng()));
        // The starred tag is dropped, while the moment tag is kept and the frame count added.
        assertEquals(Map.of("voxelcam:moment", "boss", FRAMES_KEY, "3"), PngTextChunk.read(out.apng()));

        List<Frame> split = splitFrames(Files.readAllBytes(out.apng().toPath()));
        // Only the first frame covers the whole canvas unblended. The patches begin at even
        // coordinates, one pixel left of and above each change, so they are larger than the change
        // itself.
        assertEquals(List.of(List.of(0, 0, 8, 6, 0, 50), List.of(2, 0, 3, 3, 1, 50), List.of(6, 4, 2, 2, 1, 50)),
                split.stream().map(s -> List.of(s.x(), s.y(), s.width(), s.height(), s.blend() ? 1 : 0,
                        s.delayMillis())).toList());
        int[] canvas = new int[48];
        for (int i = 0; i < 3; i++) {
            Frame s = split.get(i);
            new FramePatch(s.x(), s.y(), s.width(), s.height(), AnimationPreview.argbOf(s.png()))
                    .composite(canvas, 8, s.blend());
            assertArrayEquals(f[i], canvas, "frame " + i);
        }
        // The first export's file is still there, so the second export takes the _2 name.
        assertEquals("shot_animation_2.png", export(key, rest, AnimationPreview::argbOf).apng().getName());
    }

    @Test
    void splitFramesGivesNothingForWhatItCannotRead() throws Exception {
        byte[] apng = Files.readAllBytes(animate(dir, 8, 6, frames()).toPath());
        int fctl = 0;
        while (!new String(apng, fctl, 4).equals("fcTL")) fctl++;
        for (byte[] bad : List.of(PngEncoder.encode(frames()[0], 8, 6), Arrays.copyOf(apng, apng.length - 20),
                with(apng, fctl - 1, 25), with(apng, fctl + 28, 1))) {
            assertEquals(List.of(), splitFrames(bad));
        }
    }

    private static byte[] with(byte[] b, int at, int v) {
        b = b.clone();
        b[at] = (byte) v;
        return b;
    }

    @Test
    void delaysClampAndTheLastHoldsTheAverage() {
        // The gaps are 5 and 70000. The first is raised to 20 and the second capped at 65535, and
        // the last frame holds the mean gap, 70005 / 2 rounded to 35003.
        assertArrayEquals(new int[]{20, 65535, 35003}, delaysFor(new int[]{0, 5, 70005}));
        // Gaps of 40 and 60 pass unchanged, and the last frame holds 100 / 2 = 50.
        assertArrayEquals(new int[]{40, 60, 50}, delaysFor(new int[]{0, 40, 100}));
    }

    @Test
    void aWebpBesideAnUntaggedPngIsNotItsCopy() throws Exception {
        File png = png(dir, "plain.png", frames()[0], 8, 6);
        Files.write(webpBeside(png).toPath(), new byte[1]);
        assertNull(sharingCopyOf(png));
    }
}
