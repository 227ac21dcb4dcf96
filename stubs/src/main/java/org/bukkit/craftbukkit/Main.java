// Stand-in for Paper's console: starts the server stand-in in a folder (default: here), loads its
// plugins/ and plays the players from the lines typed (see README).
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Server;

public class Main {
    public static void main(String[] args) throws Exception {
        System.setErr(System.out); // one console for messages and logs, as Paper's
        Server server = new Server();
        server.getPluginManager().loadPlugins(new File(args.length > 0 ? args[0] : ".", "plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                run(server, line.trim());
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(Server server, String line) {
        String[] words = line.split(" +");
        // join, move, quit and tab are not Paper console commands; they act for the players.
        switch (words[0]) {
            case "join" -> server.join(words[1], Arrays.copyOfRange(words, 2, words.length));
            case "move" -> server.move(words[1], new Location(server.getWorld(words.length > 5 ? words[5] : "world"),
                Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "quit" -> server.quit(words[1]);
            case "tab" -> System.out.println(server.tabComplete(server.getPlayer(words[1]), line.split(" ", 3)[2]));
            default -> {
                // Console commands need the leading '/' here, whereas Paper's console runs a line
                // typed without one as a command too.
                if (line.startsWith("/")) {
                    server.dispatchCommand(server.getConsoleSender(), line.substring(1));
                } else if (line.contains(": ")) {
                    server.chat(server.getPlayer(line.substring(0, line.indexOf(": "))), line.substring(line.indexOf(": ") + 2));
                } else if (!line.isEmpty()) {
                    System.out.println("Unknown line. Try: join NAME [PERMISSION...], move NAME X Y Z [WORLD], quit NAME, NAME: TEXT, tab NAME /COMMAND ARGS, /COMMAND ARGS, stop");
                }
            }
        }
    }
}
