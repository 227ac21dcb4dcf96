/*
 * Drives the chat plugin end to end: each test starts a fresh Server with the default channel set
 * to LOCAL and the local range to 10, joins Alice with colour, staff and admin permissions and Bob
 * with none, types lines as them and compares what each received as plain text. The server is
 * stopped after every test, which disables the plugin before the next test loads it again.
 */
package com.obvonia;

import static com.obvonia.TestServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {
    @TempDir
    Path plugins;
    Server server;
    Player alice;
    Player bob;

    @BeforeEach
    void start() throws Exception {
        // Replacements go in pairs of old text then new text.
        this.server = TestServer.start(this.plugins,
            "default-channel: GLOBAL", "default-channel: LOCAL", "local-range: 120", "local-range: 10");
        this.alice = this.server.join("Alice", "obvonia.color", "obvonia.chat.staff", "obvonia.chat.admin");
        this.bob = this.server.join("Bob");
    }

    @AfterEach
    void stop() {
        this.server.stop();
    }

    @Test
    void chatGoesToTheChosenChannelOrTheConfiguredDefault() {
        this.server.chat(this.bob, "hi");
        this.server.chat(this.bob, "/globalchat");
        this.server.chat(this.bob, "again");
        assertEquals(List.of("[L] Bob: hi", "You have entered global chat.", "[G] Bob: again"), said(this.bob));
    }

    @Test
    void channelCommandWithWordsSendsOnceWithoutSwitching() {
        this.server.chat(this.alice, "/staffchat psst");
        this.server.chat(this.alice, "hi");
        // Bob lacks obvonia.chat.staff, so he sees only the local line, and "hi" going local shows
        // that /staffchat with words did not switch Alice's channel.
        assertEquals(List.of("[Staff] Alice: psst", "[L] Alice: hi"), said(this.alice));
        assertEquals(List.of("[L] Alice: hi"), said(this.bob));
    }

    @Test
    void localChatReachesOnlyPlayersInRangeAndWorld() {
        Player far = this.server.join("Far");
        Player away = this.server.join("Away");
        // Bob is exactly 10 from Alice at (0, 64, 0) and is reached, so the range includes its
        // edge; Far at (10, 65, 0) is about 10.05 away and gets nothing; Away is in another world.
        this.server.move("Bob", new Location(this.server.getWorld("world"), 10, 64, 0));
        this.server.move("Far", new Location(this.server.getWorld("world"), 10, 65, 0));
        this.server.move("Away", new Location(this.server.getWorld("nether"), 0, 64, 0));
        this.server.chat(this.alice, "near");
        assertEquals(List.of("[L] Alice: near"), said(this.bob));
        assertEquals(List.of(), said(far));
        assertEquals(List.of(), said(away));
    }

    @Test
    void chatBubbleIsReplacedFollowsAndGoesAfter40Ticks() throws Exception {
        String name = "chat_" + this.alice.getUniqueId().toString().substring(0, 8);
        this.server.chat(this.alice, "one");
        Thread.sleep(1000);
        this.server.chat(this.alice, "two");
        this.server.move("Alice", new Location(this.server.getWorld("world"), 5, 64, 0));
        // the first bubble's 40 ticks are over, the second's are not
        Thread.sleep(1300);
        Hologram bubble = DHAPI.getHologram(name);
        assertEquals(List.of("two"), bubble.getLines());
        // The bubble moved with Alice and floats 3 above her location (64 + 3).
        assertEquals("world 5.0 67.0 0.0", bubble.getLocation().toString());
        Thread.sleep(1000);
        // At 3300 ms the second bubble's 40 ticks are over too.
        assertNull(DHAPI.getHologram(name));
    }

    @Test
    void staffAndAdminReachOnlyHoldersAndRefuseOthers() {
        this.server.chat(this.alice, "/staffchat s");
        this.server.chat(this.alice, "/adminchat a");
        this.server.chat(this.bob, "/staffchat s");
        this.server.chat(this.bob, "/adminchat a");
        assertEquals(List.of("[Staff] Alice: s", "[Admin] Alice: a"), said(this.alice));
        assertEquals(List.of("You don't have permission to use staff chat!",
            "You don't have permission to use admin chat!"), said(this.bob));
        assertEquals(NamedTextColor.RED, this.bob.getReceived().get(0).color());
    }

    @Test
    void coloursKeptForHoldersOfObvoniaColorAndStrippedForOthers() {
        this.server.chat(this.alice, "&chi %player_name%");
        this.server.chat(this.bob, "&chi <red>%player_name%");
        assertEquals(List.of("[L] Alice: hi Alice", "[L] Bob: hi Bob"), said(this.bob));
        // Alice holds obvonia.color, so "&c" became red styling; for Bob both "&c" and <red> were
        // dropped, and %player_name% was filled in on both lines.
        assertTrue(MiniMessage.miniMessage().serialize(this.bob.getReceived().get(0)).endsWith("<red>hi Alice"));
        assertFalse(MiniMessage.miniMessage().serialize(this.bob.getReceived().get(1)).contains("red"));
    }

    @Test
    void togglesMuteEachChannelAndTheSecondUnmutes() {
        for (String toggle : List.of("/lt", "/gt", "/st", "/at")) {
            this.server.chat(this.alice, toggle);
        }
        for (String channel : List.of("/localchat", "/globalchat", "/staffchat", "/adminchat")) {
            // Muted, Alice gets none of her own four lines, yet Bob still gets the local and
            // global ones.
            this.server.chat(this.alice, channel + " x");
        }
        this.server.chat(this.alice, "/globaltoggle");
        this.server.chat(this.alice, "/globalchat y");
        assertEquals(List.of("Muted local chat.", "Muted global chat.", "Muted staff chat.", "Muted admin chat.",
            "Unmuted global chat.", "[G] Alice: y"), said(this.alice));
        assertEquals(List.of("[L] Alice: x", "[G] Alice: x", "[G] Alice: y"), said(this.bob));
    }

    @Test
    void tabCompletesPlayerNamesAndTheConsoleIsRefused() {
        // Only Bob's name starts with "b", case ignored.
        assertEquals(List.of("Bob"), this.server.tabComplete(this.alice, "/globalchat b"));
        List<Component> console = new ArrayList<>();
        // The console is a plain CommandSender, not a Player, whose replies land in this list.
        this.server.dispatchCommand(console::add, "localchat");
        assertEquals("This command can only be used by players!", Server.plain(console.get(0)));
    }
}
