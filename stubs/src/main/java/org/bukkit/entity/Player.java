// Stand-in for Paper's Player: a name, a place, the permissions given at join, and the messages received.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final Collection<String> permissions;
    private final List<Component> received = new CopyOnWriteArrayList<>();
    private Location location;

    public Player(String name, Location location, Collection<String> permissions) {
        this.name = name;
        // Offline-mode UUID, as a server without online mode gives
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.permissions = permissions;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public Location getLocation() {
        return this.location.clone();
    }

    public World getWorld() {
        return this.location.getWorld();
    }

    /**
     * Always returns true and only moves the stored location; Paper fires a teleport event that a
     * listener can cancel.
     */
    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    /**
     * Op status plays no part here, unlike Paper.
     */
    public boolean hasPermission(String permission) {
        return this.permissions.contains(permission) || Bukkit.getPluginManager().isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(Component message) {
        this.received.add(message);
        System.out.println("[to " + this.name + "] " + Server.plain(message));
    }

    // What this player has received so far
    public List<Component> getReceived() {
        return this.received;
    }
}
