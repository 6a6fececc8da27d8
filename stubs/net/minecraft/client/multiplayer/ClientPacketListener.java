// Stand-in for the game's client packet listener: where the game handles incoming play packets.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

public class ClientPacketListener {
    /** The game's own boss-bar handling (its boss-bar overlay) is not part of the stand-in; mods hook its tail. */
    public void handleBossUpdate(ClientboundBossEventPacket packet) {
    }
}
