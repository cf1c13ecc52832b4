// Stand-in for Paper's org.bukkit.event.player.PlayerChangedWorldEvent: a player changed world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {

    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
