/*
 * Brackets each GameRenderer.render call, running VoxelCamClient.beforeFrame at its head before
 * anything of the frame is drawn and afterFrame at its tail after the frame has been rendered.
 */
package com.cyvinor.voxelcam.mixin;

import com.cyvinor.voxelcam.client.VoxelCamClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// The frame's start and end.
@Mixin(GameRenderer.class)
abstract class GameRendererMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void voxelcam$beforeFrame(float partialTick, CallbackInfo ci) {
        VoxelCamClient.beforeFrame();
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void voxelcam$afterFrame(float partialTick, CallbackInfo ci) {
        VoxelCamClient.afterFrame();
    }
}
