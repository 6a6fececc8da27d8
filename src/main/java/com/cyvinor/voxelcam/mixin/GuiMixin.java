/*
 * Draws the capture status HUD by passing the game HUD's GuiGraphicsExtractor to
 * CaptureStatusHud.extractRenderState at the tail of Gui.render, after the game's own elements are
 * extracted.
 */
package com.cyvinor.voxelcam.mixin;

import com.cyvinor.voxelcam.client.screenshot.CaptureStatusHud;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// The capture status HUD, over the game's own.
@Mixin(Gui.class)
abstract class GuiMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void voxelcam$extractHud(GuiGraphicsExtractor graphics, float partialTick, CallbackInfo ci) {
        CaptureStatusHud.extractRenderState(graphics);
    }
}
