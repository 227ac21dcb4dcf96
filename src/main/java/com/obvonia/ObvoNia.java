/*
 * Plugin entry point that builds and wires the chat system on enable and tears it down on disable.
 * The order matters: the default config is saved first, then ChatManager is built, then
 * DiscordManager (which connects and blocks) is built, then it is linked back into ChatManager.
 * After that come the listeners, with the join/leave listener added only if Discord connected, and
 * then the commands. onDisable shuts down Redis and then Discord, and getInstance exposes the
 * enabled instance statically.
 */
package com.obvonia;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class ObvoNia extends JavaPlugin implements Listener {

    private static ObvoNia instance;
    private FileConfiguration config;
    private ChatManager chatManager;
    private DiscordManager discordManager;

    @Override
    public void onEnable() {
        // The static instance is set before anything else so code run during enable can reach it.
        instance = this;

        // Save default config if it doesn't exist
        saveDefaultConfig();
        // DiscordManager reads its settings from this cached config object.
        config = getConfig();

        // Initialize ChatManager and DiscordManager
        this.chatManager = new ChatManager(this);
        this.discordManager = new DiscordManager(this, this.config, this.chatManager);
        // This link must come after both objects exist. Until it runs, every handler's
        // discordManager is null.
        this.chatManager.setDiscordManager(this.discordManager);

        // Register Bukkit event listeners
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(this.chatManager, this);

        // Register player join/leave listener if Discord is enabled
        if (this.discordManager != null && this.discordManager.isEnabled()) {
            // Whether to track joins and leaves for Discord is decided once, here, from the state
            // after connecting.
            getServer().getPluginManager().registerEvents(new PlayerJoinLeaveListener(this.discordManager), this);
        }

        // Register commands
        registerCommands();

        // Log that the plugin has been enabled
        getLogger().info("ObvoNia has been enabled!");
    }

    @Override
    public void onDisable() {
        // Shutdown Redis connection
        if (chatManager != null) {
            // The null checks cover a disable that follows an enable which stopped before these
            // fields were set.
            chatManager.getRedisManager().shutdown();
        }

        // Shutdown Discord bot
        if (discordManager != null) {
            discordManager.shutdown();
        }

        // Log that the plugin has been disabled
        getLogger().info("ObvoNia has been disabled!");
    }

    private void registerCommands() {
        // One executor serves all eight commands and tells them apart by command name.
        CommandExecutor chatCommandExecutor = new ChatCommands(chatManager);
        
        TabCompleter tabCompleter = new ChatTabCompleter();
        
        // Register each chat command
        getCommand("localchat").setExecutor(chatCommandExecutor);
        getCommand("globalchat").setExecutor(chatCommandExecutor);
        getCommand("staffchat").setExecutor(chatCommandExecutor);
        getCommand("adminchat").setExecutor(chatCommandExecutor);
        getCommand("globaltoggle").setExecutor(chatCommandExecutor);
        getCommand("localtoggle").setExecutor(chatCommandExecutor);
        getCommand("staffchattoggle").setExecutor(chatCommandExecutor);
        getCommand("adminchattoggle").setExecutor(chatCommandExecutor);

        // Register tab completers
        getCommand("localchat").setTabCompleter(tabCompleter);
        getCommand("globalchat").setTabCompleter(tabCompleter);
        getCommand("staffchat").setTabCompleter(tabCompleter);
        getCommand("adminchat").setTabCompleter(tabCompleter);
    }

    public static ObvoNia getInstance() {
        return instance;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }
}
