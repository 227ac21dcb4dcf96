/*
 * Bridges the server with one Discord text channel through JDA. loadConfig reads the discord.*
 * settings, checks the token and channel ID, connects and blocks until ready, then resolves the
 * sync channel. Any failure leaves enabled false. The send methods post embeds to that channel,
 * and each returns early unless the bridge is enabled and the channel was found. onMessageReceived
 * relays human, non-slash messages from that channel to all players on the server thread.
 */
package com.obvonia;

import java.awt.Color;
import java.time.Instant;
import java.util.EnumSet;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordManager extends ListenerAdapter {
    private final JavaPlugin plugin;
    private final FileConfiguration config;
    private final ChatManager chatManager;
    private JDA jda;
    private TextChannel syncChannel;
    private boolean enabled;
    private String minecraftToDiscordFormat;
    /**
     * Holds {user} and {message} placeholders, and the result is parsed as MiniMessage after
     * substitution.
     */
    private String discordToMinecraftFormat;
    private boolean sendJoinLeaveMessages;
    /**
     * Uses {player}, and leaveMessageFormat below works the same way.
     */
    private String joinMessageFormat;
    private String leaveMessageFormat;
    public DiscordManager(JavaPlugin plugin, FileConfiguration config, ChatManager chatManager) {
        this.plugin = plugin;
        this.config = config;
        this.chatManager = chatManager;
        // The constructor connects right away, so building this object blocks until Discord is
        // ready or the attempt fails.
        loadConfig();
    }

    public void loadConfig() {
        // Load settings from config.yml
        this.enabled = config.getBoolean("discord.enabled", false);
        // The placeholder defaults act as "unset" markers in the checks below.
        String botToken = config.getString("discord.bot-token", "YOUR_BOT_TOKEN_HERE");
        String channelId = config.getString("discord.channel-id", "YOUR_CHANNEL_ID_HERE");
        this.minecraftToDiscordFormat = config.getString("discord.minecraft-to-discord-format", "**[{channel}] {player}:** {message}");
        this.discordToMinecraftFormat = config.getString("discord.discord-to-minecraft-format", "<aqua>[Discord]</aqua> <gray>{user}:</gray> <white>{message}");
        this.sendJoinLeaveMessages = config.getBoolean("discord.send-join-leave-messages", false);
        this.joinMessageFormat = config.getString("discord.join-message-format", "✅ **{player}** joined the server.");
        this.leaveMessageFormat = config.getString("discord.leave-message-format", "❌ **{player}** left the server.");
        // The token is checked before the channel ID, and the first missing value disables the
        // bridge and returns without connecting.
        if (enabled) {
            if (botToken == null || botToken.isEmpty() || botToken.equals("YOUR_BOT_TOKEN_HERE")) {
                plugin.getLogger().warning("Discord bot token is not set in config.yml. Disabling Discord integration.");
                this.enabled = false;
                return;
            }
            if (channelId == null || channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
                plugin.getLogger().warning("Discord channel ID is not set in config.yml. Disabling Discord integration.");
                this.enabled = false;
                return;
            }

            // Discord's own addresses unless api-url and gateway-url are set
            String apiUrl = config.getString("discord.api-url", "");
            String gatewayUrl = config.getString("discord.gateway-url", "");
            // Only the gateway URL is overridden, and an empty gateway-url keeps JDA's default.
            SessionControllerAdapter sessionController = new SessionControllerAdapter() {
                @Override
                public String getGateway() {
                    return gatewayUrl.isEmpty() ? super.getGateway() : gatewayUrl;
                }
            };

            // Initialize JDA
            try {
                // MESSAGE_CONTENT is required for Discord to deliver the text of other users'
                // messages. awaitReady blocks the calling thread and may throw
                // InterruptedException, which the catch below handles.
                this.jda = JDABuilder.createLight(botToken, EnumSet.of(GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT))
                       .addEventListeners(this)
                       .setRestConfig(apiUrl.isEmpty() ? new RestConfig() : new RestConfig().setBaseUrl(apiUrl))
                       .setSessionController(sessionController)
                       .build()
                       .awaitReady(); // Wait for the bot to be fully ready

                // Get the text channel
                this.syncChannel = jda.getTextChannelById(channelId);
                // A null result means the ID does not match any text channel the bot can see, so
                // the connection is closed at once and the bridge is disabled.
                if (this.syncChannel == null) {
                    plugin.getLogger().severe("Could not find Discord channel with ID: " + channelId + ". Disabling Discord integration.");
                    this.enabled = false;
                    jda.shutdownNow();
                    jda = null;
                } else {
                    plugin.getLogger().info("Successfully connected to Discord and found sync channel: " + this.syncChannel.getName());
                }

            } catch (Exception e) {
                plugin.getLogger().severe("Failed to initialize Discord bot: " + e.getMessage());
                e.printStackTrace();
                this.enabled = false;
                if (jda != null) {
                    jda.shutdownNow();
                    jda = null;
                }
            }
        } else {
            plugin.getLogger().info("Discord integration is disabled in config.yml.");
        }
    }

    public void shutdown() {
        // Uses a graceful shutdown, unlike the shutdownNow calls in the failure paths.
        if (jda != null) {
            jda.shutdown();
            plugin.getLogger().info("Discord bot shut down.");
        }
    }

    public void sendMessageToDiscord(String channelName, String playerName, String message) {
        // This guard is repeated in each send method, so a disabled bridge makes them no-ops.
        if (!this.enabled || this.syncChannel == null) {
            return;
        }

        // Sanitize inputs to prevent markdown injection
        String sanitizedPlayerName = playerName.replace("`", "'").replace("*", "").replace("_", "").replace("~", "");
        String sanitizedMessage = message.replace("`", "'").replace("*", "").replace("_", "").replace("~", "");

        EmbedBuilder embed = new EmbedBuilder();
        // The avatar URL uses the UUID Bukkit returns for the unsanitized name.
        embed.setAuthor(sanitizedPlayerName, null, "https://crafatar.com/avatars/" + Bukkit.getOfflinePlayer(playerName).getUniqueId() + "?overlay");
        embed.setDescription(sanitizedMessage);
        embed.setColor(Color.CYAN);
        embed.setFooter("Channel: " + channelName);
        embed.setTimestamp(Instant.now());

        // queue() sends asynchronously, so the caller is not blocked.
        this.syncChannel.sendMessageEmbeds(embed.build()).queue();
    }

    public void sendJoinNotification(String playerName) {
        if (!this.enabled || this.syncChannel == null || !this.sendJoinLeaveMessages) {
            return;
        }

        String sanitizedPlayerName = playerName.replace("`", "'").replace("*", "").replace("_", "").replace("~", "");
        // With the default format, "Cool_Guy" becomes "✅ **CoolGuy** joined the server.", because
        // the underscore is stripped first.
        String formattedMessage = this.joinMessageFormat.replace("{player}", sanitizedPlayerName);

        EmbedBuilder embed = new EmbedBuilder();
        embed.setDescription(formattedMessage);
        embed.setColor(Color.GREEN);
        embed.setTimestamp(Instant.now());

        this.syncChannel.sendMessageEmbeds(embed.build()).queue();
    }

    public void sendLeaveNotification(String playerName) {
        if (!this.enabled || this.syncChannel == null || !this.sendJoinLeaveMessages) {
            return;
        }

        String sanitizedPlayerName = playerName.replace("`", "'").replace("*", "").replace("_", "").replace("~", "");
        String formattedMessage = this.leaveMessageFormat.replace("{player}", sanitizedPlayerName);

        EmbedBuilder embed = new EmbedBuilder();
        embed.setDescription(formattedMessage);
        embed.setColor(Color.RED);
        embed.setTimestamp(Instant.now());

        this.syncChannel.sendMessageEmbeds(embed.build()).queue();
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignore messages from bots
        if (!this.enabled || event.getAuthor().isBot()) {
            return;
        }

        // Check if the message is from the correct channel
        if (event.getChannel().getIdLong() != this.syncChannel.getIdLong()) {
            return;
        }

        String userName = event.getAuthor().getName();
        // getContentDisplay shows mentions as readable names instead of raw IDs.
        String messageContent = event.getMessage().getContentDisplay();

        // Ignore commands
        if (messageContent.startsWith("/")) {
            return;
        }
        // Discord text is escaped so it cannot inject MiniMessage tags
        String formattedMessage = discordToMinecraftFormat
            .replace("{user}", MiniMessage.miniMessage().escapeTags(userName))
            .replace("{message}", MiniMessage.miniMessage().escapeTags(messageContent));

        // Parse the formatted message using MiniMessage and broadcast it to the server
        Component component = MiniMessage.miniMessage().deserialize(formattedMessage);
        // JDA calls this on its own thread, so the broadcast is moved onto the server's main
        // thread. It reaches every player regardless of mutes.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.getServer().broadcast(component);
        });
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
