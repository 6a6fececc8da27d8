// Stand-in for the game's boss-bar packet: one operation on one bar, handed to a handler by dispatch.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ClientboundBossEventPacket {
    /** Receives the packet's operation; every method does nothing unless overridden. */
    public interface Handler {
        /**
         * There are no updateStyle or updateProperties operations here, unlike the game's handler.
         */
        default void add(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                         BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        }

        default void updateProgress(UUID id, float progress) {
        }

        default void updateName(UUID id, Component name) {
        }

        default void remove(UUID id) {
        }
    }

    /** The operation, with the bar's values as they were when the packet was made. */
    private final Consumer<Handler> operation;

    private ClientboundBossEventPacket(Consumer<Handler> operation) {
        this.operation = operation;
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        UUID id = event.getId();
        Component name = event.getName();
        float progress = event.getProgress();
        BossEvent.BossBarColor color = event.getColor();
        BossEvent.BossBarOverlay overlay = event.getOverlay();
        // Always sends false for darken, music and fog, whereas the game sends the bar's own
        // flags.
        return new ClientboundBossEventPacket(h -> h.add(id, name, progress, color, overlay, false, false, false));
    }

    public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
        UUID id = event.getId();
        float progress = event.getProgress();
        return new ClientboundBossEventPacket(h -> h.updateProgress(id, progress));
    }

    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
        UUID id = event.getId();
        Component name = event.getName();
        return new ClientboundBossEventPacket(h -> h.updateName(id, name));
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(h -> h.remove(id));
    }

    public void dispatch(Handler handler) {
        operation.accept(handler);
    }
}
