// Stand-in for the Bukkit server API: fired after a player was moved into another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
