/*
 * Loads the plugin into a new Server with an empty plugins folder, as a server loads the jar, and
 * checks what enabling leaves behind: the bundled config.yml saved unchanged, the plugin
 * registered as ObvoNia, and a ChatCommands executor behind each of the eight chat commands.
 */
package com.obvonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObvoNiaTest {
    @TempDir
    Path plugins;

    @Test
    void loadsFromPluginYmlAndRegistersEveryCommand() throws Exception {
        Server server = new Server();
        server.getPluginManager().loadPlugin(getClass().getClassLoader(), this.plugins.toFile());
        try {
            // saveDefaultConfig copied the jar's config.yml into the data folder
            assertEquals(Files.readString(TestServer.CONFIG), Files.readString(this.plugins.resolve("ObvoNia/config.yml")));
            assertTrue(server.getPluginManager().getPlugin("ObvoNia") instanceof ObvoNia);
            for (String command : List.of("localchat", "globalchat", "staffchat", "adminchat",
                    "globaltoggle", "localtoggle", "staffchattoggle", "adminchattoggle")) {
                // The command name is the failure message, so a failing assertion says which
                // command lacks the executor.
                assertInstanceOf(ChatCommands.class, server.getPluginManager().getCommand(command).getExecutor(), command);
            }
        } finally {
            // Stopping in finally disables the plugin even when an assertion fails.
            server.stop();
        }
    }
}
