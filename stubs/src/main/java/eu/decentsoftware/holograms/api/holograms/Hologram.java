// Stand-in for a DecentHolograms hologram: a name, a place and its lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;

import org.bukkit.Location;

/**
 * Holds only a name, a location and lines; unlike a DecentHolograms hologram, nothing is shown to
 * players.
 */
public class Hologram {
    private final String name;
    private final List<String> lines;
    private Location location;

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location;
        this.lines = lines;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getLines() {
        return this.lines;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
