/*
 * Runs a whole burst against a client whose Util clock the test drives. The burst key starts a
 * recording, and a second press during it only brings up the still-recording note. The captured
 * frames are then saved and folded into an animated PNG and WebP, which the HUD announces.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.util.Util;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BurstTest {
    /**
     * Milliseconds; the clock lambda turns it into nanoseconds.
     */
    private long now = 1_000_000;

    @AfterEach
    void realClock() {
        Util.timeSource = System::nanoTime;
    }

    static void awaitSaves() throws InterruptedException {
        // Polls for at most 1000 × 10 ms, then requires every save to be done.
        for (int i = 0; i < 1000 && ScreenshotHandler.savesInFlight() > 0; i++) Thread.sleep(10);
        assertEquals(0, ScreenshotHandler.savesInFlight());
    }

    @Test
    void theBurstKeyRecordsThreeSecondsOfFramesAndFoldsThemIntoAnAnimation(@TempDir Path dir) throws Exception {
        Util.timeSource = () -> now * 1_000_000;
        Minecraft client = Main.start(dir.toFile(), 32, 18);
        CaptureStatus.forgetAll();
        KeyMapping key = KeyMapping.byName("key.voxelcam.burst");
        key.click();
        List<String> hud = new ArrayList<>();
        int hidden = 0;
        // A frame each 50 ms: every other one is due.
        for (int i = 0; i < 64; i++, now += 50) {
            GuiGraphicsExtractor graphics = Main.frame(client);
            if (graphics == null) hidden++;
            else hud.addAll(graphics.texts());
            if (i == 5) key.click();
        }
        // 64 frames at 50 ms span 3.2 s; capturing every other frame for 3 s hides 30 of them.
        assertEquals(30, hidden);
        assertTrue(hud.contains("Recording, 2.8 s left"), hud::toString);
        assertTrue(hud.contains("Still recording, please wait"), hud::toString);
        assertTrue(hud.contains("Saving…"), hud::toString);

        awaitSaves();
        File[] shots = dir.resolve("screenshots").toFile().listFiles();
        Arrays.sort(shots);
        // 30 frame files plus the animated PNG and its WebP.
        assertEquals(32, shots.length);
        assertEquals(new BurstFrame(3, 300), BurstFrame.fromTags(PngTextChunk.read(shots[5])));
        // Sorted names put the animation and its WebP right after the first frame file.
        File apng = shots[1];
        assertTrue(apng.getName().endsWith("_burst_00_animation.png"), apng::getName);
        assertEquals(AnimatedPng.webpBeside(apng), shots[2]);
        List<AnimatedPng.Frame> frames = AnimatedPng.splitFrames(Files.readAllBytes(apng.toPath()));
        assertEquals(30, frames.size());
        // Each frame holds 100 ms, the gap between two captured frames.
        assertTrue(frames.stream().allMatch(frame -> frame.delayMillis() == 100));
        assertEquals(List.of("Saved animation " + apng.getName()), Main.frame(client).texts());
    }
}
