// Stand-in for the game's living entity: an entity with health, dying at zero.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class LivingEntity extends Entity {
    /**
     * Final here, while the game's health changes through setHealth.
     */
    private final float health;

    public LivingEntity(Component name, float health) {
        super(name);
        this.health = health;
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }
}
