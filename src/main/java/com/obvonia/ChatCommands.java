/*
 * Runs the chat commands for players only. A bare channel command switches the player's current
 * channel, and the same command with arguments sends one message to that channel without
 * switching. Toggle commands flip the player's mute on a channel in the mute map shared with
 * ChatManager, which the handlers consult when delivering.
 */
package com.obvonia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChatCommands implements CommandExecutor {
    private final ChatManager chatManager;
    /**
     * This is the same map object ChatManager owns, so a toggle here takes effect on the very next
     * delivery.
     */
    private final HashMap<UUID, Set<ChatManager.ChatChannel>> mutedChannels;

    public ChatCommands(ChatManager chatManager) {
        this.chatManager = chatManager;
        this.mutedChannels = chatManager.getMutedChannels();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true stops Bukkit from printing usage for console senders.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }

        String cmdName = command.getName().toLowerCase();

        // Handle channel switching commands
        ChatManager.ChatChannel channel = switch (cmdName) {
            case "localchat" -> ChatManager.ChatChannel.LOCAL;
            case "globalchat" -> ChatManager.ChatChannel.GLOBAL;
            case "staffchat" -> ChatManager.ChatChannel.STAFF;
            case "adminchat" -> ChatManager.ChatChannel.ADMIN;
            // The toggle cases do their work inside the switch and yield null, so the channel is
            // left as it was.
            case "globaltoggle", "gt" -> handleToggle(player, ChatManager.ChatChannel.GLOBAL);
            case "localtoggle", "lt" -> handleToggle(player, ChatManager.ChatChannel.LOCAL);
            case "staffchattoggle", "st" -> handleToggle(player, ChatManager.ChatChannel.STAFF);
            case "adminchattoggle", "at" -> handleToggle(player, ChatManager.ChatChannel.ADMIN);
            default -> null;
        };

        // Skip further processing for toggle commands
        if (cmdName.endsWith("toggle") || cmdName.equals("gt") || cmdName.equals("lt") || 
            cmdName.equals("st") || cmdName.equals("at")) {
            return true;
        }

        if (channel == null) {
            // Returning false makes Bukkit show the command's usage message.
            return false;
        }

        if (args.length > 0) {
            // Single message mode - send message in specific channel without switching
            String message = String.join(" ", args);
            chatManager.handleChat(player, message, channel);
        } else {
            // Toggle mode - switch player to this channel
            chatManager.setPlayerChannel(player, channel);
        }

        return true;
    }

    /**
     * Each call flips the state, so the first /gt mutes global chat and a second /gt unmutes it.
     */
    private ChatManager.ChatChannel handleToggle(Player player, ChatManager.ChatChannel channel) {
        UUID playerId = player.getUniqueId();
        // An empty set is created on a player's first toggle, and the map entry stays even after
        // the set empties again.
        Set<ChatManager.ChatChannel> playerMuted = mutedChannels.computeIfAbsent(playerId, k -> new HashSet<>());

        if (playerMuted.contains(channel)) {
            playerMuted.remove(channel);
            player.sendMessage(MiniMessage.miniMessage().deserialize("<green>Unmuted " + channel.toString().toLowerCase() + " chat.</green>"));
        } else {
            playerMuted.add(channel);
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Muted " + channel.toString().toLowerCase() + " chat.</red>"));
        }

        return null; // Don't switch channels for toggle commands
    }
}
