// Stand-in for the Bukkit server API: anything in a world with an identity, such as a vehicle.
package org.bukkit.entity;

import java.util.UUID;

public class Entity {
    private final UUID uniqueId;

    public Entity(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
