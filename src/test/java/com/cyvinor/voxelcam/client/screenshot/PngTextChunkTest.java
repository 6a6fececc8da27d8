package com.cyvinor.voxelcam.client.screenshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngTextChunkTest {
    /// A 4x2 PNG of one colour with [tags] spliced in after IHDR.
    static File tagged(Path dir, String name, int argb, Map<String, String> tags) throws IOException {
        int[] pixels = new int[8];
        Arrays.fill(pixels, argb);
        byte[] png = PngEncoder.encode(pixels, 4, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png, 0, 33);
        for (Map.Entry<String, String> tag : tags.entrySet()) out.write(PngTextChunk.iTXtChunk(tag.getKey(), tag.getValue()));
        out.write(png, 33, png.length - 33);
        return Files.write(dir.resolve(name), out.toByteArray()).toFile();
    }

    @Test
    void aBurstTaggedOutOfNameOrderPlaysInBurstOrderTimedByItsOffsets(@TempDir Path dir) throws IOException {
        File a = tagged(dir, "a.png", 0xFF112233, new BurstFrame(2, 250).tags());
        File b = tagged(dir, "b.png", 0xFF445566, Map.of("voxelcam:burstindex", "0", "voxelcam:burstoffset", "0",
                "voxelcam:note", "ünïcode"));
        File c = tagged(dir, "c.png", 0xFF778899, new BurstFrame(1, 100).tags());
        assertEquals(new BurstFrame(2, 250).tags(), PngTextChunk.read(a));
        assertEquals("ünïcode", PngTextChunk.read(b).get("voxelcam:note"));
        assertEquals(new PngDimensions.Dimensions(4, 2), PngDimensions.read(a));

        AnimatedPng.Exported out = AnimatedPng.export(a, List.of(b, c), AnimationPreview::argbOf);
        List<AnimatedPng.Frame> frames = AnimatedPng.splitFrames(Files.readAllBytes(out.apng().toPath()));
        assertEquals(List.of(100, 150, 125), frames.stream().map(AnimatedPng.Frame::delayMillis).toList());
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) colours[i] = AnimationPreview.argbOf(frames.get(i).png())[0];
        assertArrayEquals(new int[]{0xFF445566, 0xFF778899, 0xFF112233}, colours);
        // The first frame's tags go along, less its burst tags, with the animation's frame count.
        assertEquals(Map.of("voxelcam:note", "ünïcode", AnimatedPng.FRAMES_KEY, "3"), PngTextChunk.read(out.apng()));
    }

    @Test
    void aFileThatIsNotAPngHasNoTags(@TempDir Path dir) throws IOException {
        assertEquals(Map.of(), PngTextChunk.read(Files.writeString(dir.resolve("x.png"), "not a png").toFile()));
        assertEquals(Map.of(), PngTextChunk.read(dir.resolve("missing.png").toFile()));
        assertNull(BurstFrame.fromTags(Map.of("voxelcam:burstindex", "x", "voxelcam:burstoffset", "0")));
        assertNull(BurstFrame.fromTags(Map.of("voxelcam:burstindex", "1")));
    }
}
