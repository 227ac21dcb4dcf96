/*
 * Listens for player chat, cancels the vanilla event and routes each message to one of four
 * channel handlers, picked by the player's current channel. It owns the per-player channel map,
 * the mute map (shared with ChatCommands), the RedisManager and the handlers. All four handlers
 * are built in the constructor with one MiniMessage instance. setDiscordManager must be called
 * after construction to pass Discord access down to every handler, and broadcastCrossServerMessage
 * renders messages that arrive from other servers.
 */
package com.obvonia;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatManager implements Listener {
    private final ObvoNia plugin;
    /**
     * A missing entry means the player uses the configured default channel.
     */
    private final HashMap<UUID, ChatChannel> playerChannels;
    private final HashMap<UUID, Set<ChatChannel>> mutedChannels;
    private final RedisManager redisManager;
    private final MiniMessage miniMessage;
    /**
     * The hologram map is created here and passed only to LocalChatHandler.
     */
    private final HashMap<UUID, Hologram> activeHolograms;
    private DiscordManager discordManager;
    private final LocalChatHandler localChatHandler;
    private final GlobalChatHandler globalChatHandler;
    private final StaffChatHandler staffChatHandler;
    private final AdminChatHandler adminChatHandler;

    public enum ChatChannel {
        LOCAL, GLOBAL, STAFF, ADMIN
    }

    public ChatManager(ObvoNia plugin) {
        this.plugin = plugin;
        this.playerChannels = new HashMap<>();
        this.mutedChannels = new HashMap<>();
        this.miniMessage = MiniMessage.miniMessage();
        // The RedisManager is created here and shared by three handlers, and it is exposed through
        // getRedisManager so the plugin can shut it down.
        this.redisManager = new RedisManager(plugin);
        this.activeHolograms = new HashMap<>();
        this.localChatHandler = new LocalChatHandler(plugin, miniMessage, activeHolograms);
        this.globalChatHandler = new GlobalChatHandler(plugin, miniMessage, redisManager);
        this.staffChatHandler = new StaffChatHandler(plugin, miniMessage, redisManager);
        this.adminChatHandler = new AdminChatHandler(plugin, miniMessage, redisManager);
    }

    public void setDiscordManager(DiscordManager discordManager) {
        this.discordManager = discordManager;
        this.localChatHandler.setDiscordManager(discordManager);
        this.globalChatHandler.setDiscordManager(discordManager);
        this.staffChatHandler.setDiscordManager(discordManager);
        this.adminChatHandler.setDiscordManager(discordManager);
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        ChatChannel channel = getPlayerChannel(player);
        
        // Cancelling stops Bukkit's own broadcast of the raw text, and handleChat takes over
        // delivery. This runs on the async chat thread.
        event.setCancelled(true);
        handleChat(player, message, channel);
    }

    public void handleChat(Player sender, String message, ChatChannel channel) {
        // The switch covers all four enum values, so every channel reaches a handler.
        switch (channel) {
            case LOCAL -> localChatHandler.handle(sender, message);
            case GLOBAL -> globalChatHandler.handle(sender, message);
            case STAFF -> staffChatHandler.handle(sender, message);
            case ADMIN -> adminChatHandler.handle(sender, message);
        }
    }

    public boolean isPlaceholderAPIAvailable() {
        // The plugin lookup runs on every call, so a PlaceholderAPI that loads later is picked up.
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    public void setPlayerChannel(Player player, ChatChannel channel) {
        // The new channel is stored before the confirmation is sent, and later chat from this
        // player uses it.
        playerChannels.put(player.getUniqueId(), channel);
        Component message = switch (channel) {
            case LOCAL -> miniMessage.deserialize("<yellow>You have entered local chat.</yellow>");
            case GLOBAL -> miniMessage.deserialize("<green>You have entered global chat.</green>");
            case STAFF -> miniMessage.deserialize("<red>You have entered staff chat.</red>");
            case ADMIN -> miniMessage.deserialize("<dark_red>You have entered admin chat.</dark_red>");
        };
        player.sendMessage(message);
    }

    public ChatChannel getPlayerChannel(Player player) {
        // The default is computed on every call, even when the player has an entry.
        // ChatChannel.valueOf is case-sensitive and throws IllegalArgumentException for anything
        // but LOCAL, GLOBAL, STAFF or ADMIN.
        return playerChannels.getOrDefault(player.getUniqueId(), 
            ChatChannel.valueOf(plugin.getConfig().getString("chat.default-channel", "GLOBAL")));
    }

    /**
     * Returns the live map rather than a copy, and ChatCommands mutates it directly.
     */
    public HashMap<UUID, Set<ChatChannel>> getMutedChannels() {
        return mutedChannels;
    }

    // Muted channels are not delivered to the player
    public boolean isMuted(Player player, ChatChannel channel) {
        // Set.of() stands in for players who have never toggled, so they count as unmuted.
        return mutedChannels.getOrDefault(player.getUniqueId(), Set.of()).contains(channel);
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }

    public void broadcastCrossServerMessage(String playerName, String message, String channelType) {
        try {
            // An unknown channel name throws here and is logged by the catch below.
            ChatChannel channel = ChatChannel.valueOf(channelType);

            // Remote name and text are escaped so they cannot inject MiniMessage tags
            Component formattedMessage = miniMessage.deserialize(
                plugin.getConfig().getString("format.channels." + channel.toString().toLowerCase() + ".prefix", "[" + channelType + "]") +
                " <gray>" + miniMessage.escapeTags(playerName) + "</gray>: <white>" + miniMessage.escapeTags(message) + "</white>"
            );

            // GLOBAL reaches everyone not muted, while STAFF and ADMIN also need their permission.
            switch (channel) {
                case GLOBAL -> plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> !isMuted(p, channel))
                    .forEach(p -> p.sendMessage(formattedMessage));
                case STAFF -> plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("obvonia.chat.staff") && !isMuted(p, channel))
                    .forEach(p -> p.sendMessage(formattedMessage));
                case ADMIN -> plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("obvonia.chat.admin") && !isMuted(p, channel))
                    .forEach(p -> p.sendMessage(formattedMessage));
                // LOCAL messages from other servers are dropped.
                default -> { /* Do nothing for other channels */ }
            }
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Received invalid channel type from cross-server chat: " + channelType);
        }
    }
}
