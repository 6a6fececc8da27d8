// Stand-in for the game's entity: its name.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class Entity {
    private final Component name;

    public Entity(Component name) { this.name = name; }
    public Component getName() { return name; }

    /** The name as shown; the stand-in has no custom names. */
    public Component getDisplayName() { return name; }
}
