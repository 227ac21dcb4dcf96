/*
 * Forwards each player's join and quit to the Discord manager as a notification that carries only
 * the player's name. Nothing is sent when no manager was passed in or when it reports itself
 * disabled.
 */
package com.obvonia;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinLeaveListener implements Listener {
    private final DiscordManager discordManager;

    public PlayerJoinLeaveListener(DiscordManager discordManager) {
        this.discordManager = discordManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The null check lets this listener be registered even when it was built without a Discord
        // manager.
        if (discordManager != null && discordManager.isEnabled()) {
            Player player = event.getPlayer();
            discordManager.sendJoinNotification(player.getName());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (discordManager != null && discordManager.isEnabled()) {
            Player player = event.getPlayer();
            discordManager.sendLeaveNotification(player.getName());
        }
    }
}
