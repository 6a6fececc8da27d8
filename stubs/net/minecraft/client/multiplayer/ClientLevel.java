// Stand-in for the game's client world: its entities and its game time, 20 ticks a second since it was made.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

public class ClientLevel {
    private final long createdAtMillis = Util.getMillis();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    /**
     * Wall-clock based here, whereas the game counts ticks and syncs its game time from the
     * server.
     */
    public long getGameTime() { return (Util.getMillis() - createdAtMillis) / 50L; }
    public Iterable<Entity> entitiesForRendering() { return entities; }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
