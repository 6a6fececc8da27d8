// Stand-in for the game's boss bar: an id, a name, a progress from 0 to 1, a colour and an overlay.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class BossEvent {
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }

    private final UUID id;
    private Component name;
    private float progress = 1.0F;
    /**
     * Colour and overlay are fixed here, whereas the game's BossEvent has setters for them and
     * darken, music and fog flags.
     */
    private final BossBarColor color;
    private final BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() { return id; }
    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }
    public BossBarColor getColor() { return color; }
    public BossBarOverlay getOverlay() { return overlay; }
}
