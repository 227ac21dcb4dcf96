package com.obvonia;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Staff chat goes to every online player with obvonia.chat.staff on this server and is published
 * through Redis for other servers.
 */
public class StaffChatHandler {
    private final ObvoNia plugin;
    private final MiniMessage miniMessage;
    private final RedisManager redisManager;
    private DiscordManager discordManager;

    public StaffChatHandler(ObvoNia plugin, MiniMessage miniMessage, RedisManager redisManager) {
        this.plugin = plugin;
        this.miniMessage = miniMessage;
        this.redisManager = redisManager;
    }

    public void setDiscordManager(DiscordManager discordManager) {
        this.discordManager = discordManager;
    }

    /**
     * The permission checked for sending is the same one used to pick recipients.
     */
    public void handle(Player sender, String message) {
        if (!sender.hasPermission("obvonia.chat.staff")) {
            sender.sendMessage(Component.text("You don't have permission to use staff chat!")
                .color(NamedTextColor.RED));
            return;
        }

        // Format the message
        Component formattedMessage = formatMessage(sender, message);

        // Send to all staff members on this server
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("obvonia.chat.staff"))
            .filter(p -> !plugin.getChatManager().isMuted(p, ChatManager.ChatChannel.STAFF))
            .forEach(p -> p.sendMessage(formattedMessage));

        // Send to other servers via Redis
        if (redisManager.isEnabled()) {
            // Publishes the unformatted message. Receiving servers are handed only the name, text
            // and channel string and never see this server's formatting.
            redisManager.publishMessage(sender.getName(), message, ChatManager.ChatChannel.STAFF.toString());
        }
    }

    /**
     * Same "prefix name: message" layout as local chat, with a red gradient prefix by default.
     */
    private Component formatMessage(Player player, String message) {
        // Get prefix and process placeholders
        String prefix = plugin.getConfig().getString("format.channels.staff.prefix", "<gradient:red:dark_red>[Staff]</gradient>");
        String playerName = player.getName();
        
        // Parse PlaceholderAPI if available
        prefix = parsePlaceholders(player, prefix);
        playerName = parsePlaceholders(player, playerName);

        // Deserialize prefix to Component
        Component prefixComponent = miniMessage.deserialize(prefix);

        // Deserialize player name to Component
        Component playerComponent = LegacyComponentSerializer.legacyAmpersand().deserialize(playerName);
        
        // Process message components and parse placeholders
        String processedMessageString = processMessageContent(player, message);
        
        // Deserialize processed message content to Component
        Component messageComponent = miniMessage.deserialize(processedMessageString);

        // Combine into final component
        return prefixComponent
            .append(Component.text(" "))
            .append(playerComponent)
            .append(Component.text(": "))
            .append(messageComponent);
    }

    /**
     * Returns a MiniMessage string. Only senders with obvonia.color keep colors; for everyone
     * else, legacy codes and MiniMessage tags are both removed.
     */
    private String processMessageContent(Player player, String message) {
        // Parse placeholders first
        String tempMessage = parsePlaceholders(player, message);

        // Parse based on permissions
        if (player.hasPermission("obvonia.color")) {
            // Serialize Legacy Component to MiniMessage string
            // This handles &codes and potential placeholder-generated colors
            return MiniMessage.miniMessage().serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(tempMessage));
        } else {
            // Strip ALL color/formatting
            // 1. Strip legacy codes (&, §)
            // 2. Strip MiniMessage tags
            
            tempMessage = ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(tempMessage)));
            return MiniMessage.miniMessage().stripTags(tempMessage);
        }
    }

    /**
     * Returns the text unchanged when PlaceholderAPI is unavailable.
     */
    private String parsePlaceholders(Player player, String text) {
        if (plugin.getChatManager().isPlaceholderAPIAvailable()) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
        return text;
    }
}
