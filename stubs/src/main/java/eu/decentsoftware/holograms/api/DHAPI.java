// Stand-in for the DecentHolograms plug-in's API: holograms kept by name, printed when created or removed.
package eu.decentsoftware.holograms.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;

public final class DHAPI {
    private static final Map<Server, Map<String, Hologram>> HOLOGRAMS = new ConcurrentHashMap<>();

    // Holograms not saved to file last as long as the server that shows them
    private static Map<String, Hologram> holograms() {
        return HOLOGRAMS.computeIfAbsent(Bukkit.getServer(), server -> new ConcurrentHashMap<>());
    }

    /**
     * saveToFile is ignored and the hologram is only kept and printed, whereas DecentHolograms
     * writes it to its files when saveToFile is true and shows it in the world.
     */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (holograms().containsKey(name)) {
            throw new IllegalArgumentException("Hologram with that name already exists!");
        }
        Hologram hologram = new Hologram(name, location, lines);
        holograms().put(name, hologram);
        System.out.println("[hologram] created " + name + " at " + location + ": " + lines);
        return hologram;
    }

    public static Hologram getHologram(String name) {
        return holograms().get(name);
    }

    public static void moveHologram(String name, Location location) {
        holograms().get(name).setLocation(location);
    }

    public static void removeHologram(String name) {
        if (holograms().remove(name) != null) {
            System.out.println("[hologram] removed " + name);
        }
    }
}
