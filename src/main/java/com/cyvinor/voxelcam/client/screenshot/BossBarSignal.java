package com.cyvinor.voxelcam.client.screenshot;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Observes client-side boss-bar events to fire the {@code BOSS_DEFEATED} {@link MomentTrigger}. On a boss-bar
 * {@code REMOVE}, the tracker is told whether a living entity carrying the bar's name is currently dying (see
 * {@link #isDyingInLevel}), and the trigger fires when the tracker reports a defeat.
 */
public final class BossBarSignal implements ClientboundBossEventPacket.Handler {
    /**
     * One shared handler with no fields of its own; all bar state lives in the tracker.
     */
    private static final BossBarSignal INSTANCE = new BossBarSignal();

    private BossBarSignal() {}

    public static void observe(ClientboundBossEventPacket packet) {
        // dispatch calls the handler method that matches the packet's operation.
        packet.dispatch(INSTANCE);
    }

    @Override
    public void add(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                    BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        // Register the bar (and its progress baseline); no MomentTrigger fires on appearance.
        AutoCapture.bossBars().added(id, name.getString(), progress, gameTicks());
    }

    @Override
    public void updateProgress(UUID id, float progress) {
        AutoCapture.bossBars().progressed(id, progress, gameTicks());
    }

    @Override
    public void updateName(UUID id, Component name) {
        AutoCapture.bossBars().renamed(id, name.getString());
    }

    @Override
    public void remove(UUID id) {
        BossBarTracker bars = AutoCapture.bossBars();
        // Java evaluates the arguments before removed() runs, so nameOf(id) still sees the bar's
        // name while it is being dropped.
        BossBarTracker.Defeat defeat = bars.removed(id, gameTicks(), isDyingInLevel(bars.nameOf(id)));
        if (defeat != null) {
            AutoCapture.fire(MomentTrigger.BOSS_DEFEATED, defeat.name());
        }
    }

    private static long gameTicks() {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level the tick stamp falls back to 0.
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Whether a non-player living entity whose name or display name matches {@code barName} is currently dead or dying
     * in the loaded level.
     */
    private static boolean isDyingInLevel(String barName) {
        ClientLevel level = Minecraft.getInstance().level;
        // A blank name never counts as dying, so an unnamed bar cannot match unnamed mobs.
        if (level == null || barName == null || barName.isBlank()) {
            return false;
        }
        for (Entity entity : level.entitiesForRendering()) {
            // Players are skipped, and either the plain name or the display name may match the
            // bar's title.
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && living.isDeadOrDying()
                    && (barName.equals(living.getName().getString())
                        || barName.equals(living.getDisplayName().getString()))) {
                return true;
            }
        }
        return false;
    }
}
