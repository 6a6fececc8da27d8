// Stand-in for the game's player entity.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public Player(Component name, float health) {
        super(name, health);
    }
}
