/*
 * Hands every boss-event packet to BossBarSignal.observe by injecting at the end of
 * ClientPacketListener.handleBossUpdate.
 */
package com.cyvinor.voxelcam.mixin;

import com.cyvinor.voxelcam.client.screenshot.BossBarSignal;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Boss-bar packets, once the game has handled them on its own thread.
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
    /**
     * At TAIL the game has already applied the packet to its own bars before observe sees it.
     */
    @Inject(method = "handleBossUpdate", at = @At("TAIL"))
    private void voxelcam$observeBossBar(ClientboundBossEventPacket packet, CallbackInfo ci) {
        BossBarSignal.observe(packet);
    }
}
