// Stand-in for the PlaceholderAPI plug-in: replaces %player_name% with the player's name.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    /**
     * Only %player_name%; PlaceholderAPI expands every registered placeholder.
     */
    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName());
    }
}
