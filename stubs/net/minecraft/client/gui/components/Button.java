// Stand-in for the game's button widget: bounds, a message, a tooltip and a press action.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;
    private final OnPress onPress;
    private Tooltip tooltip;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() { return message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public Tooltip getTooltip() { return tooltip; }

    public void onPress() {
        onPress.onPress(this);
    }

    /**
     * Draws a flat grey fill with white centred text whatever the hover or active state; the
     * game's button draws a sprite chosen by that state and shows its tooltip on hover.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.fill(x, y, x + width, y + height, 0xFF_404040);
        graphics.centeredText(font, message, x + width / 2, y + (height - font.lineHeight + 1) / 2, 0xFF_FFFFFF);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
