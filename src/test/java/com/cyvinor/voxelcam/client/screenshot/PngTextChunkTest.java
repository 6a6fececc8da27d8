/*
 * Checks that PngTextChunk round-trips tags and that AnimatedPng.export orders and times a burst
 * by its BurstFrame tags. frame writes a 4 by 2 PNG of one colour with key, value tag pairs, so
 * each frame can be recognised later by its first pixel.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static com.cyvinor.voxelcam.client.screenshot.AnimatedPngTest.png;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngTextChunkTest {
    @TempDir
    File dir;

    private File frame(String name, int argb, String... tags) throws IOException {
        int[] pixels = new int[8];
        Arrays.fill(pixels, argb);
        return png(dir, name, pixels, 4, 2, tags);
    }

    @Test
    void aBurstTaggedOutOfNameOrderPlaysInBurstOrderTimedByItsOffsets() throws IOException {
        File a = frame("a.png", 0xFF112233, BurstFrame.INDEX_KEY, "2", BurstFrame.OFFSET_KEY, "250");
        File b = frame("b.png", 0xFF445566, BurstFrame.INDEX_KEY, "0", BurstFrame.OFFSET_KEY, "0", "voxelcam:note", "ünïcode");
        File c = frame("c.png", 0xFF778899, BurstFrame.INDEX_KEY, "1", BurstFrame.OFFSET_KEY, "100");
        // a carries exactly its two burst tags and nothing else.
        assertEquals(new BurstFrame(2, 250).tags(), PngTextChunk.read(a));
        assertEquals("ünïcode", PngTextChunk.read(b).get("voxelcam:note"));
        assertEquals(new PngDimensions.Dimensions(4, 2), PngDimensions.read(a));

        // a is passed apart from b and c, yet it plays last because of its index 2.
        AnimatedPng.Exported out = AnimatedPng.export(a, List.of(b, c), AnimationPreview::argbOf);
        List<AnimatedPng.Frame> frames = AnimatedPng.splitFrames(Files.readAllBytes(out.apng().toPath()));
        // Offsets 0, 100 and 250 give gaps of 100 and 150; the last frame's 125 matches their
        // mean.
        assertEquals(List.of(100, 150, 125), frames.stream().map(AnimatedPng.Frame::delayMillis).toList());
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) colours[i] = AnimationPreview.argbOf(frames.get(i).png())[0];
        assertArrayEquals(new int[]{0xFF445566, 0xFF778899, 0xFF112233}, colours);
        // The first frame's tags go along, less its burst tags, with the animation's frame count.
        assertEquals(Map.of("voxelcam:note", "ünïcode", AnimatedPng.FRAMES_KEY, "3"), PngTextChunk.read(out.apng()));
    }

    @Test
    void aFileThatIsNotAPngHasNoTags() throws IOException {
        // Unreadable and missing files both give an empty map rather than an exception.
        assertEquals(Map.of(), PngTextChunk.read(Files.writeString(dir.toPath().resolve("x.png"), "not a png").toFile()));
        assertEquals(Map.of(), PngTextChunk.read(new File(dir, "missing.png")));
        // A non-numeric index or a missing offset gives null.
        assertNull(BurstFrame.fromTags(Map.of(BurstFrame.INDEX_KEY, "x", BurstFrame.OFFSET_KEY, "0")));
        assertNull(BurstFrame.fromTags(Map.of(BurstFrame.INDEX_KEY, "1")));
    }
}
