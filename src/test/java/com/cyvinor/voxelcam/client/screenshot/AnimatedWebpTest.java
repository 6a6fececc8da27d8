/*
 * Encodes frames with AnimatedWebp and decodes them through an ImageIO WebP reader. Each full
 * frame is rebuilt by placing every decoded sub-image at the origin read from its ANMF chunk. The
 * expected frames are the inputs with alpha forced opaque. anmfOffsets walks the RIFF chunks with
 * u24 to find those origins.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import org.junit.jupiter.api.Test;

class AnimatedWebpTest {
    @Test
    void threeFramesRoundTripThroughTheirPatches() throws Exception {
        int w = 20, h = 12;
        int[][] frames = new int[3][];
        frames[0] = new int[w * h];
        for (int i = 0; i < frames[0].length; i++) {
            // Varied channels give normal (multi-symbol) prefix codes; alpha is varied too and
            // must come out opaque.
            frames[0][i] = (i * 0x9E3779B1) ^ (i << 20);
        }
        frames[1] = frames[0].clone();
        // Covers x 5 to 8 and y 3 to 7.
        fill(frames[1], w, 5, 3, 4, 5, 0xFF20C040); // starts at an odd x
        frames[2] = frames[1].clone();
        // Half-transparent blue; the expected frame still turns it opaque through opaque().
        fill(frames[2], w, 12, 7, 6, 4, 0x7F0000FF);

        var webp = new AnimatedWebp(w, h);
        for (int[] frame : frames) webp.frame(frame, 100);
        byte[] file = webp.finish();

        List<int[]> offsets = anmfOffsets(file);
        ImageReader reader = reader(file);
        // Passing true lets the reader scan the whole file to count the frames.
        assertEquals(3, reader.getNumImages(true));
        int[] canvas = new int[w * h];
        for (int i = 0; i < 3; i++) {
            BufferedImage image = reader.read(i);
            // Decoded images can be smaller than the canvas, so each is drawn from its frame's
            // origin.
            int x0 = offsets.get(i)[0], y0 = offsets.get(i)[1];
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getRGB(x, y);
                    // Blending: transparent pixels keep what the canvas already shows.
                    if (pixel >>> 24 != 0) canvas[(y0 + y) * w + x0 + x] = pixel;
                }
            }
            // The canvas is compared after each frame, so a missing region shows up in that
            // frame's check.
            assertArrayEquals(opaque(frames[i]), canvas, "frame " + i);
        }
    }

    @Test
    void singleColourDecodesEverywhere() throws Exception {
        var webp = new AnimatedWebp(7, 5);
        int[] frame = new int[35];
        Arrays.fill(frame, 0xFF336699);
        webp.frame(frame, 50);
        // A single flat frame at odd width and height must decode at full size with its colour
        // unchanged.
        BufferedImage image = reader(webp.finish()).read(0);
        assertEquals(7, image.getWidth());
        assertEquals(5, image.getHeight());
        assertArrayEquals(frame, image.getRGB(0, 0, 7, 5, null, 0, 7));
    }

    private static void fill(int[] frame, int w, int x0, int y0, int bw, int bh, int colour) {
        for (int y = y0; y < y0 + bh; y++) {
            for (int x = x0; x < x0 + bw; x++) frame[y * w + x] = colour;
        }
    }

    private static int[] opaque(int[] frame) {
        int[] out = new int[frame.length];
        for (int i = 0; i < frame.length; i++) out[i] = frame[i] | 0xFF000000;
        return out;
    }

    private static ImageReader reader(byte[] file) throws Exception {
        // ImageIO has no WebP reader of its own; next() throws when none is registered on the
        // classpath.
        ImageReader reader = ImageIO.getImageReadersByFormatName("webp").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(file)));
        return reader;
    }

    /// Each ANMF chunk's frame origin; the chunks follow "RIFF", size and "WEBP".
    private static List<int[]> anmfOffsets(byte[] file) {
        List<int[]> offsets = new ArrayList<>();
        // Starts at 12, past "RIFF", the file size and "WEBP"; each chunk header is a 4-byte type
        // and a 4-byte size.
        for (int at = 12; at + 8 <= file.length; ) {
            // The size is little-endian: three bytes from u24 plus the top byte.
            int size = u24(file, at + 4) | (file[at + 7] & 0xFF) << 24;
            if (new String(file, at, 4, StandardCharsets.US_ASCII).equals("ANMF")) {
                // Offsets are stored halved.
                offsets.add(new int[]{2 * u24(file, at + 8), 2 * u24(file, at + 11)});
            }
            // Chunk data is padded to even length: a chunk of size 13 advances 8 + 13 + 1 = 22
            // bytes.
            at += 8 + size + (size & 1);
        }
        return offsets;
    }

    private static int u24(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16;
    }
}
