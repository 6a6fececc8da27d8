/*
 * Checks SmallerShareCopy's WebP copy of an animated PNG, and its size helpers. Seeded random
 * pixels compress poorly, so a limit of a third of the source's size forces real shrinking while
 * the test stays reproducible.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static com.cyvinor.voxelcam.client.screenshot.SmallerShareCopy.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmallerShareCopyTest {
    @TempDir
    File dir;

    @Test
    void makesAWebpUnderTheLimit() throws Exception {
        Random r = new Random(1);
        int[][] f = new int[3][];
        for (int i = 0; i < 3; i++) f[i] = r.ints(400 * 240).toArray();
        File apng = AnimatedPngTest.animate(dir, 400, 240, f);
        long limit = apng.length() / 3;
        File copy = make(apng, apng.length(), limit, AnimationPreview::argbOf);
        assertEquals("key_animation_discord.webp", copy.getName());
        assertTrue(copy.length() <= limit, copy.length() + " > " + limit);
        // Reading the frames back needs a WebP reader registered with ImageIO; next throws when
        // there is none.
        ImageReader reader = ImageIO.getImageReadersByFormatName("webp").next();
        reader.setInput(ImageIO.createImageInputStream(copy));
        assertEquals(3, reader.getNumImages(true));
        // A 10-byte limit cannot be met, so make throws.
        assertThrows(IOException.class, () -> make(apng, apng.length(), 10, AnimationPreview::argbOf));
        // discard removes the copy's folder as well, and it takes null without error.
        discard(copy);
        assertFalse(copy.getParentFile().exists());
        discard(null);
    }

    @Test
    void refusesAFileThatIsNoAnimation() throws Exception {
        File p = AnimatedPngTest.png(dir, "p.png", AnimatedPngTest.frames()[0], 8, 6);
        assertThrows(IOException.class, () -> make(p, p.length(), 1000, AnimationPreview::argbOf));
    }

    @Test
    void sizeRules() {
        assertFalse(tooBigForDiscord(new File(dir, "missing.png")));
        // 12,345,678 bytes show as 12.3 megabytes of a million bytes each.
        assertEquals("12.3", megabytes(12_345_678));
        assertEquals(1.0, scaleFor(1000, DISCORD_LIMIT_BYTES));
        assertEquals(0.652, scaleFor(20_000_000, DISCORD_LIMIT_BYTES), 0.001);
    }
}
