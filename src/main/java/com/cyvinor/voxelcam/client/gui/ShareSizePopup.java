/*
 * Shows a centered prompt for a share file measured in bytes. It offers three buttons: two report
 * a smaller-or-full choice to the given consumer as true or false, and Cancel returns to the
 * parent screen without calling the consumer. The two choice buttons only call the consumer and
 * leave changing the screen to it. Each frame draws the title and a message showing the size in
 * megabytes.
 */
package com.cyvinor.voxelcam.client.gui;

import com.cyvinor.voxelcam.client.screenshot.SmallerShareCopy;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ShareSizePopup extends Screen {
  private static final int BUTTON_WIDTH = 220;
  private static final int BUTTON_HEIGHT = 20;
  private static final int GAP = 4;

  private final Screen parent;
  private final long bytes;
  private final BooleanConsumer choice;

  public ShareSizePopup(Screen parent, long bytes, BooleanConsumer choice) {
    super(Component.translatable("voxelcam.share.toobig.title"));
    this.parent = parent;
    this.bytes = bytes;
    this.choice = choice;
  }

  @Override
  protected void init() {
    // The first button's top sits one button height above the middle, so the two choice buttons
    // straddle the vertical center.
    int x = width / 2 - BUTTON_WIDTH / 2;
    int y = height / 2 - BUTTON_HEIGHT;

    Button smaller = addRenderableWidget(
      Button.builder(Component.translatable("voxelcam.share.toobig.smaller"), b -> choice.accept(true))
        .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build()
    );
    smaller.setTooltip(Tooltip.create(Component.translatable("voxelcam.tooltip.toobig.smaller")));
    y += BUTTON_HEIGHT + GAP;

    Button full = addRenderableWidget(
      Button.builder(Component.translatable("voxelcam.share.toobig.full"), b -> choice.accept(false))
        .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build()
    );
    full.setTooltip(Tooltip.create(Component.translatable("voxelcam.tooltip.toobig.full")));
    // The doubled gap sets Cancel apart from the two choices.
    y += BUTTON_HEIGHT + 2 * GAP;

    addRenderableWidget(
      Button.builder(Component.translatable("gui.cancel"), b -> onClose())
        .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build()
    );
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    super.extractRenderState(context, mouseX, mouseY, delta);
    // The title sits 34 pixels above the first button, and the message 14 below the title, which
    // is 20 pixels above the button.
    int top = height / 2 - BUTTON_HEIGHT - 34;
    context.centeredText(font, title, width / 2, top, 0xFFFFFFFF);
    context.centeredText(
      font,
      Component.translatable(
        "voxelcam.share.toobig.message",
        SmallerShareCopy.megabytes(bytes),
        10L
      ),
      width / 2,
      top + 14,
      0xFFA0A0A0
    );
  }

  @Override
  public void onClose() {
    // Returns straight to the parent, and the choice consumer is never told.
    minecraft.setScreenAndShow(parent);
  }
}
