package com.obvonia;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Delivers local chat to nearby players in the sender's world and can show the raw text as a
 * short-lived hologram bubble above the sender. activeHolograms is passed in and keyed by player
 * UUID, so each player has at most one bubble entry.
 */
public class LocalChatHandler {
    private final ObvoNia plugin;
    private final MiniMessage miniMessage;
    private final HashMap<UUID, Hologram> activeHolograms;
    private DiscordManager discordManager;

    public LocalChatHandler(ObvoNia plugin, MiniMessage miniMessage, HashMap<UUID, Hologram> activeHolograms) {
        this.plugin = plugin;
        this.miniMessage = miniMessage;
        this.activeHolograms = activeHolograms;
    }

    public void setDiscordManager(DiscordManager discordManager) {
        this.discordManager = discordManager;
    }

    /**
     * Recipients include the sender, whose distance is 0, unless the sender has muted the local
     * channel. The bubble is shown even when nobody else is in range.
     */
    public void handle(Player sender, String message) {
        if (!sender.hasPermission("obvonia.chat.local")) {
            sender.sendMessage(Component.text("You don't have permission to use local chat!")
                .color(NamedTextColor.RED));
            return;
        }

        // Format the message
        Component formattedMessage = formatMessage(sender, message);

        // Players within this range of the sender hear the message
        double range = plugin.getConfig().getDouble("chat.local-range", 120);

        // Send to nearby players
        sender.getWorld().getPlayers().stream()
            .filter(p -> p.getLocation().distance(sender.getLocation()) <= range)
            .filter(p -> !plugin.getChatManager().isMuted(p, ChatManager.ChatChannel.LOCAL))
            .forEach(p -> p.sendMessage(formattedMessage));

        // Show chat bubble if player has permission
        if (sender.hasPermission("obvonia.chatbubbles")) {
            // The bubble shows the message as typed, without prefix, name or placeholder
            // processing.
            showChatBubble(sender, message);
        }
    }

    /**
     * Builds "prefix name: message". The prefix is read as MiniMessage, the name as legacy &
     * codes, and the body as MiniMessage after processMessageContent.
     */
    private Component formatMessage(Player player, String message) {
        // Get prefix and process placeholders
        String prefix = plugin.getConfig().getString("format.channels.local.prefix", "<yellow>[L]</yellow>");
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
     * Returns a MiniMessage string. With obvonia.color, & codes become MiniMessage tags. Without
     * it, both legacy codes and MiniMessage tags are removed, so "&cHi <b>all</b>" becomes "Hi
     * all".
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
     * When PlaceholderAPI is unavailable the text comes back unchanged and the PlaceholderAPI
     * class is never called.
     */
    private String parsePlaceholders(Player player, String text) {
        if (plugin.getChatManager().isPlaceholderAPIAvailable()) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
        return text;
    }

    /**
     * A new message replaces the player's current bubble rather than stacking a second one.
     */
    private void showChatBubble(Player player, String message) {
        // Remove existing hologram if any
        Hologram existingHologram = activeHolograms.remove(player.getUniqueId());
        if (existingHologram != null) {
            DHAPI.removeHologram(existingHologram.getName());
        }

        // Create new hologram above player
        Location loc = player.getLocation().add(0, 3, 0);
        // Names are built from the first 8 characters of the UUID, so the same player always
        // reuses the same name. That is why the previous bubble is removed first.
        String holoName = "chat_" + player.getUniqueId().toString().substring(0, 8);
        
        Hologram hologram = DHAPI.createHologram(holoName, loc, false, Arrays.asList(message));

        activeHolograms.put(player.getUniqueId(), hologram);

        // Schedule hologram removal and updates
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                Hologram holo = activeHolograms.get(player.getUniqueId());
                // Stop once this bubble has been removed or replaced by a newer one
                if (holo != null && holo == hologram) {
                    // At 20 ticks per second, 40 ticks is 40 moves and then removal.
                    if (ticks >= 40) { // 2 seconds
                        activeHolograms.remove(player.getUniqueId());
                        DHAPI.removeHologram(holo.getName());
                        cancel();
                    } else {
                        DHAPI.moveHologram(holo.getName(), player.getLocation().add(0, 3, 0));
                        ticks++;
                    }
                } else {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
