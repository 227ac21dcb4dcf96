// Stand-in for the Paper server itself: its players and worlds, its plugins and main thread, and
// what players do (join, move, chat, commands, tab, quit), each run on the main thread as Paper does.
// Not a Minecraft server: it prints what each player and the console receive.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final CommandSender console = message -> System.out.println("[console] " + plain(message));

    /**
     * Each new Server replaces the static Bukkit.server, unlike Bukkit.setServer, which refuses to
     * set the server a second time.
     */
    public Server() {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Bukkit.server = this;
        // The two plug-ins that this server has installed, as stand-ins
        this.pluginManager.register(() -> "DecentHolograms");
        this.pluginManager.register(() -> "PlaceholderAPI");
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return this.scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(this.players.values());
    }

    public CommandSender getConsoleSender() {
        return this.console;
    }

    public void broadcast(Component message) {
        this.players.values().forEach(p -> p.sendMessage(message));
        this.console.sendMessage(message);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = this.players.get(name);
        return online != null ? online : () -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws for a name not online, unlike Bukkit, which returns null and also matches a player by
     * the start of the name.
     */
    public Player getPlayer(String name) {
        Player player = this.players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    /**
     * Creates any world asked for by name, unlike Bukkit, which returns null for a world that is
     * not loaded.
     */
    public World getWorld(String name) {
        return this.worlds.computeIfAbsent(name, World::new);
    }

    public Player join(String name, String... permissions) {
        return this.scheduler.call(() -> {
            Player player = new Player(name, new Location(getWorld("world"), 0, 64, 0), Arrays.asList(permissions));
            this.players.put(name, player);
            this.pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void move(String name, Location location) {
        this.scheduler.call(() -> getPlayer(name).teleport(location));
    }

    public void quit(String name) {
        this.scheduler.call(() -> {
            this.pluginManager.callEvent(new PlayerQuitEvent(getPlayer(name)));
            return this.players.remove(name);
        });
    }

    // A line typed by a player: a command when it starts with '/', else chat
    public void chat(Player player, String text) {
        this.scheduler.call(() -> {
            if (text.startsWith("/")) {
                return dispatchCommand(player, text.substring(1));
            }
            // Fired on the main thread here, whereas Paper fires AsyncPlayerChatEvent off the main
            // thread for lines typed by players.
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            this.pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                broadcast(Component.text("<" + player.getName() + "> " + text));
            }
            return null;
        });
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = this.pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return this.scheduler.call(() -> command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    // Completions for a command line typed so far, as the client's tab key asks for them
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        PluginCommand command = this.pluginManager.getCommand(words[0]);
        return command == null ? List.of()
            : this.scheduler.call(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    public void stop() {
        this.scheduler.call(() -> this.pluginManager.disablePlugins());
        this.scheduler.shutdown();
    }
}
