// Stand-in for the game's entity: a name and an optional custom name.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class Entity {
    private final Component name;
    private Component customName;

    public Entity(Component name) { this.name = name; }
    public Component getName() { return name; }

    /** The custom name when one is set, else the name. */
    public Component getDisplayName() { return customName != null ? customName : name; }
    public void setCustomName(Component customName) { this.customName = customName; }
}
