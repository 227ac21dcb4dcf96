// Stand-in for the DecentHolograms plug-in's API: holograms kept by name, printed when created or removed.
package eu.decentsoftware.holograms.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import org.bukkit.Location;

public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (HOLOGRAMS.containsKey(name)) {
            throw new IllegalArgumentException("Hologram with that name already exists!");
        }
        Hologram hologram = new Hologram(name, location, lines);
        HOLOGRAMS.put(name, hologram);
        System.out.println("[hologram] created " + name + " at " + location + ": " + lines);
        return hologram;
    }

    public static Hologram getHologram(String name) {
        return HOLOGRAMS.get(name);
    }

    public static void moveHologram(String name, Location location) {
        HOLOGRAMS.get(name).setLocation(location);
    }

    public static void removeHologram(String name) {
        if (HOLOGRAMS.remove(name) != null) {
            System.out.println("[hologram] removed " + name);
        }
    }
}
