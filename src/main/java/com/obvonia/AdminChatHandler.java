/*
 * Formats an admin-channel chat line and delivers it to online players who hold obvonia.chat.admin
 * and have not muted the admin channel. When Redis is enabled, it also publishes the raw text so
 * other servers can show it. The prefix comes from config and the body from processMessageContent,
 * and both pass through PlaceholderAPI first when that plugin is loaded.
 */
package com.obvonia;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class AdminChatHandler {

    private final ObvoNia plugin;
    private final MiniMessage miniMessage;
    private final RedisManager redisManager;
    private DiscordManager discordManager;

    public AdminChatHandler(ObvoNia plugin, MiniMessage miniMessage, RedisManager redisManager) {
        this.plugin = plugin;
        this.miniMessage = miniMessage;
        this.redisManager = redisManager;
    }

    public void setDiscordManager(DiscordManager discordManager) {
        this.discordManager = discordManager;
    }

    public void handle(Player sender, String message) {
        // Without the permission the sender gets only a red error, and nothing is delivered or
        // published.
        if (!sender.hasPermission("obvonia.chat.admin")) {
            sender.sendMessage(Component.text("You don't have permission to use admin chat!").color(NamedTextColor.RED));
            return;
        }

        // The line is built once and the same Component goes to every recipient. The sender also
        // passes both filters, so they see their own line unless they muted admin chat.
        Component formattedMessage = formatMessage(sender, message);
        
        // Send to local admin chat
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("obvonia.chat.admin"))
            .filter(p -> !plugin.getChatManager().isMuted(p, ChatManager.ChatChannel.ADMIN))
            .forEach(p -> p.sendMessage(formattedMessage));
            
        // Send to other servers via Redis
        if (redisManager.isEnabled()) {
            // Publishes the unformatted text, not the Component. The channel string is the enum
            // name "ADMIN", which ChatManager.broadcastCrossServerMessage turns back into a
            // channel with ChatChannel.valueOf.
            redisManager.publishMessage(sender.getName(), message, ChatManager.ChatChannel.ADMIN.toString());
        }
    }

    private Component formatMessage(Player player, String message) {
        // The fallback prefix is used only when the config key is absent.
        String prefix = plugin.getConfig().getString("format.channels.admin.prefix", "<gradient:red:dark_red>[Admin]</gradient>");
        String playerName = player.getName();

        // Replace PlaceholderAPI placeholders if available
        prefix = parsePlaceholders(player, prefix);
        playerName = parsePlaceholders(player, playerName);

        // Parse all components
        Component prefixComponent = miniMessage.deserialize(prefix);
        // The name is read as legacy & codes, so a placeholder that returns "&c" colours it, while
        // MiniMessage tags in the name show literally.
        Component playerComponent = LegacyComponentSerializer.legacyAmpersand().deserialize(playerName);

        // Handle message content
        String processedMessageString = processMessageContent(player, message);
        // The processed body is already a MiniMessage string, either converted from & codes or
        // stripped of all tags.
        Component messageComponent = miniMessage.deserialize(processedMessageString);

        // Combine all components
        return prefixComponent
                .append(Component.text(" "))
                .append(playerComponent)
                .append(Component.text(": "))
                .append(messageComponent);
    }

    /**
     * Placeholders are resolved before colour handling, so their output follows the same
     * permission rule. With obvonia.color, "&cHi" becomes a red Component and is re-serialized as
     * MiniMessage. Without it, "&c<b>Hi" loses the & code and then the <b> tag, leaving "Hi".
     */
    private String processMessageContent(Player player, String message) {
        // First handle PlaceholderAPI
        String tempMessage = parsePlaceholders(player, message);

        // Check for color permission
        if (player.hasPermission("obvonia.color")) {
            // Deserialize legacy codes (like &c) into a Component tree.
            Component legacyComponent = LegacyComponentSerializer.legacyAmpersand().deserialize(tempMessage);
            // Serialize the Component tree back to a string with only MiniMessage tags.
            return MiniMessage.miniMessage().serialize(legacyComponent);
        } else {
            // Strip all legacy and MiniMessage tags for players without permission.
            // 1. Strip legacy color codes (&c, &a, etc.)
            tempMessage = ChatColor.stripColor(LegacyComponentSerializer.legacySection()
                                     .serialize(LegacyComponentSerializer.legacyAmpersand()
                                     .deserialize(tempMessage)));
            // 2. Strip MiniMessage tags (<red>, <b>, etc.)
            return MiniMessage.miniMessage().stripTags(tempMessage);
        }
    }

    /**
     * Availability is checked on every call through ChatManager, and the text comes back unchanged
     * when PlaceholderAPI is not loaded.
     */
    private String parsePlaceholders(Player player, String text) {
        if (plugin.getChatManager().isPlaceholderAPIAvailable()) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
        return text;
    }
}
