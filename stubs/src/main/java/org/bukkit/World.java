// Stand-in for Paper's org.bukkit.World: a name and the players standing in it.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public List<Player> getPlayers() {
        return Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }
}
