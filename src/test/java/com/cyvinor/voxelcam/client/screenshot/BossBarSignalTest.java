/*
 * Tests the boss-defeat trigger at two levels. The first test sends add, progress and remove
 * packets through BossBarSignal in a running client and expects exactly one tagged screenshot,
 * taken from the next frame. The second feeds BossBarTracker events with millisecond times and
 * checks which removals count as a defeat.
 */
package com.cyvinor.voxelcam.client.screenshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BossBarSignalTest {
    private static BossEvent bar(String name) {
        BossEvent bar = new BossEvent(UUID.randomUUID(), Component.literal(name),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        // Registering the add packet lets later update and remove packets find this bar.
        BossBarSignal.observe(ClientboundBossEventPacket.createAddPacket(bar));
        return bar;
    }

    @Test
    void aDefeatedBossIsSavedFromTheNextFrameAndABarThatLeavesIsNot(@TempDir Path dir) throws Exception {
        Minecraft client = Main.start(dir.toFile(), 32, 18);
        CaptureStatus.forgetAll();
        BossEvent dragon = bar("Ender Dragon");
        dragon.setProgress(0.4f);
        BossBarSignal.observe(ClientboundBossEventPacket.createUpdateProgressPacket(dragon));
        // The level holds a living entity named like the dragon's bar; the Wither below gets none.
        client.level.addEntity(new LivingEntity(Component.literal("Ender Dragon"), 0));
        BossBarSignal.observe(ClientboundBossEventPacket.createRemovePacket(dragon.getId()));

        // The frame after the removal is the capture, drawn without GUI, so frame gives null.
        assertNull(Main.frame(client), "the captured frame hides the GUI");
        BurstTest.awaitSaves();
        File[] shots = dir.resolve("screenshots").toFile().listFiles();
        assertEquals(1, shots.length);
        assertEquals(Map.of("voxelcam:moment", "boss_defeated", "voxelcam:momentdetail", "Ender Dragon"),
                PngTextChunk.read(shots[0]));
        // The render target is copied before the next frame redraws it, and the saved PNG must
        // decode to exactly these pixels.
        int[] drawn = client.getMainRenderTarget().pixels.clone();
        assertNotNull(Main.frame(client));
        assertArrayEquals(drawn, AnimationPreview.argbOf(Files.readAllBytes(shots[0].toPath())));
        assertEquals(java.util.List.of("Saved: Ender Dragon defeated"), Main.frame(client).texts());

        BossEvent wither = bar("Wither");
        BossBarSignal.observe(ClientboundBossEventPacket.createRemovePacket(wither.getId()));
        // A bar added and removed at full progress, with no entity, leaves the next frame drawn
        // and adds no file.
        assertNotNull(Main.frame(client));
        BurstTest.awaitSaves();
        assertEquals(1, dir.resolve("screenshots").toFile().listFiles().length);
    }

    @Test
    void theTrackerTellsADefeatFromABarThatWentAway() {
        BossBarTracker bars = new BossBarTracker();
        UUID dying = UUID.randomUUID(), emptied = UUID.randomUUID(), longAgo = UUID.randomUUID(),
                refilled = UUID.randomUUID(), walkedOff = UUID.randomUUID();
        bars.added(dying, "Wither", 1f, 0);
        bars.renamed(dying, "Wither Storm");
        assertEquals("Wither Storm", bars.nameOf(dying));
        // Removal with true counts at once, under the bar's latest name, and forgets the bar.
        assertEquals(new BossBarTracker.Defeat("Wither Storm"), bars.removed(dying, 5000, true));
        assertNull(bars.nameOf(dying));

        bars.added(emptied, "A", 0.5f, 0);
        bars.progressed(emptied, 0f, 1000);
        assertEquals(new BossBarTracker.Defeat("A"), bars.removed(emptied, 1100, false));
        bars.added(longAgo, "B", 1f, 0);
        bars.progressed(longAgo, 0f, 1000);
        // Emptied at 1000, a removal at 1100 still counts and one at 1101 does not: the window is
        // 100 ms, inclusive.
        assertNull(bars.removed(longAgo, 1101, false));
        bars.added(refilled, "C", 1f, 0);
        bars.progressed(refilled, 0f, 10);
        bars.progressed(refilled, 0.5f, 20);
        // Progress rising again after emptying cancels the defeat.
        assertNull(bars.removed(refilled, 30, false));
        bars.added(walkedOff, "D", 1f, 0);
        bars.progressed(walkedOff, 0.3f, 10);
        // With progress left and false, the bar simply went away.
        assertNull(bars.removed(walkedOff, 20, false));
        assertNull(bars.removed(UUID.randomUUID(), 20, true), "an unknown bar");
    }
}
