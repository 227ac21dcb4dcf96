// Stand-in for Paper's plugin manager: loads each plugin jar as Paper does (plugin.yml: name, main,
// commands with aliases, permissions), enables it, calls @EventHandler methods and answers getPlugin().
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Plugin plugin) {
        this.plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return this.plugins.get(name);
    }

    // A command by its name or one of its aliases
    public PluginCommand getCommand(String label) {
        return this.commands.get(label.toLowerCase());
    }

    // Held by every player: plugin.yml gives it `default: true`
    public boolean isDefaultPermission(String permission) {
        return this.defaultPermissions.contains(permission);
    }

    /**
     * The plugin argument is ignored here, whereas Paper ties each listener to its plugin.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        this.listeners.add(listener);
    }

    /**
     * Handlers run in registration order, with no EventPriority or ignoreCancelled handling,
     * unlike Paper, which orders handlers by priority.
     */
    public void callEvent(Object event) {
        for (Listener listener : this.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Loads and enables each jar in the plugins folder
    public void loadPlugins(File folder) throws IOException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Jars load in file-name order and each is enabled at once, whereas Paper orders by depend
        // and softdepend and calls onLoad before enabling.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()), folder);
            } catch (Exception e) {
                Logger.getLogger("Server").severe("Could not load " + jar + ": " + e);
            }
        }
    }

    // Loads and enables the plugin whose plugin.yml the class loader finds; its data folder is folder/<name>
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, File folder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, name), loader);
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, entry) -> {
            PluginCommand pluginCommand = new PluginCommand(command, plugin);
            this.commands.put(command, pluginCommand);
            Object aliases = entry == null ? null : entry.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                this.commands.put(alias.toString(), pluginCommand);
            }
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, entry) -> {
            // Only default: true is honoured here, whereas Paper also grants op and not op
            // defaults and child permissions.
            if (entry != null && Boolean.TRUE.equals(entry.get("default"))) {
                this.defaultPermissions.add(permission);
            }
        });
        register(plugin);
        Bukkit.getScheduler().call(plugin::onEnable);
        return plugin;
    }

    public void disablePlugins() {
        List<Plugin> enabled = new ArrayList<>(this.plugins.values());
        Collections.reverse(enabled);
        for (Plugin plugin : enabled) {
            if (plugin instanceof JavaPlugin javaPlugin) {
                javaPlugin.onDisable();
            }
        }
    }
}
