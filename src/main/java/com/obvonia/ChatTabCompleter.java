/*
 * Offers online player names as tab completions for whatever command it is attached to.
 */
package com.obvonia;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ChatTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Complete the word being typed with the names of online players
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        // Only the last argument counts, compared case-insensitively as a prefix: "b" gives "Bob",
        // and an empty argument or none at all gives every online player.
        return Bukkit.getServer().getOnlinePlayers().stream()
            .map(Player::getName)
            .filter(name -> name.toLowerCase().startsWith(typed))
            .toList();
    }
}
