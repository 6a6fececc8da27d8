/*
 * Exercises AnimationPreview against a test client's TextureManager with Util's clock pinned. An
 * exported animation loads in the background into one texture per frame, while a plain PNG fails
 * and stays failed until releaseAll. The pure helpers frameIndexAt and previewSize are checked on
 * worked numbers.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static com.cyvinor.voxelcam.client.screenshot.AnimationPreview.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Util;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnimationPreviewTest {
    @TempDir
    File dir;
    TextureManager textures;

    @BeforeEach
    void setUp() {
        textures = new Minecraft(dir, 64, 36).getTextureManager();
        Util.timeSource = () -> 5_000_000_000L;
    }

    @AfterEach
    void tearDown() {
        // Unregisters every uploaded texture so nothing leaks into the next test; the clock is
        // restored after that.
        releaseAll();
        Util.timeSource = System::nanoTime;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Uses System.nanoTime, since Util's clock is pinned and would never reach a deadline.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(5);
        }
    }

    @Test
    void playsAnExportedAnimation() throws Exception {
        File a = AnimatedPngTest.animate(dir, 8, 6, AnimatedPngTest.frames());
        // Loading runs in the background, so right after the first request either a frame is ready
        // or progress is reported.
        assertTrue(frameAt(a, 5000) != null || loadingProgress(a) >= 0);
        assertEquals(-1, loadingProgress(new File(dir, "other.png")));
        await(() -> frameAt(a, 5000) != null);
        assertEquals(-1, loadingProgress(a));
        assertEquals(3, playingFrameCount(a));
        List<ScreenshotImageCache.Loaded> seen = List.of(frameAt(a, 5000), frameAt(a, 5050), frameAt(a, 5149),
                frameAt(a, 5150));
        assertEquals(3, new HashSet<>(seen).size());
        assertEquals(seen.get(0), seen.get(3));
        seen.forEach(l -> assertNotNull(textures.getTexture(l.id())));
        releaseAll();
        seen.forEach(l -> assertNull(textures.getTexture(l.id())));
    }

    @Test
    void aPlainPngStaysFailedUntilReleased() throws Exception {
        File p = AnimatedPngTest.png(dir, "plain.png", AnimatedPngTest.frames()[0], 8, 6);
        await(() -> frameAt(p, 0) == null && loadingProgress(p) == -1);
        Files.copy(AnimatedPngTest.animate(dir, 8, 6, AnimatedPngTest.frames()).toPath(), p.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // A short wait during which the failed entry must not reload the replaced file.
        Thread.sleep(50);
        assertNull(frameAt(p, 0));
        assertEquals(-1, loadingProgress(p));
        assertEquals(0, playingFrameCount(p));
        releaseAll();
        await(() -> frameAt(p, 0) != null);
    }

    @Test
    void frameIndexLoopsOverTheDelays() {
        int[] delays = {100, 200};
        assertEquals(List.of(0, 0, 1, 1, 0, 1), List.of(frameIndexAt(delays, 300, 0), frameIndexAt(delays, 300, 99),
                frameIndexAt(delays, 300, 100), frameIndexAt(delays, 300, 299), frameIndexAt(delays, 300, 300),
                frameIndexAt(delays, 300, -1)));
        assertEquals(0, frameIndexAt(new int[0], 0, 42));
    }

    @Test
    void previewSizeCapsTheLongerEdge() {
        assertArrayEquals(new int[]{1024, 700}, previewSize(1024, 700));
        assertArrayEquals(new int[]{1024, 768}, previewSize(4000, 3000));
        // 5000 is scaled to 1024, and 3 * 1024 / 5000 is under 1 but kept at 1.
        assertArrayEquals(new int[]{1, 1024}, previewSize(3, 5000));
    }
}
