/*
 * Checks the Discord bridge against a DiscordStandIn on loopback that expects the token
 * "bot-token" and serves channel "200", with the config pointing the bot's API and gateway URLs at
 * it. start makes a new DiscordStandIn and a new server each time, so a test that starts twice
 * calls stop in between to shut the old ones down.
 */
package com.obvonia;

import static com.obvonia.TestServer.await;
import static com.obvonia.TestServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordStandIn;

// Against the Discord stand-in of stubs/ on loopback, spoken to by the real JDA
class DiscordTest {
    @TempDir
    Path plugins;
    DiscordStandIn discord;
    Server server;

    /**
     * Any token other than "bot-token" or channel other than "200" makes the bot's config disagree
     * with DiscordStandIn; joinLeave switches the join and leave notices.
     */
    void start(String token, String channelId, boolean joinLeave) throws Exception {
        this.discord = new DiscordStandIn("bot-token", "100", "200", 28480);
        this.discord.start();
        this.server = TestServer.start(this.plugins, "discord:\n  enabled: false", "discord:\n  enabled: true",
            "YOUR_BOT_TOKEN_HERE", token, "YOUR_CHANNEL_ID_HERE", channelId,
            "api-url: \"\"", "api-url: http://127.0.0.1:28480/api/", "gateway-url: \"\"", "gateway-url: ws://127.0.0.1:28481",
            "send-join-leave-messages: false", "send-join-leave-messages: " + joinLeave);
    }

    @AfterEach
    void stop() throws Exception {
        // onDisable shuts JDA down, whose threads would keep the tests running
        this.server.stop();
        this.discord.shutdown();
    }

    // The embeds that the bot posted
    List<Map<?, ?>> embeds() {
        // Each posted message body has an "embeds" list; these are joined in posting order.
        return this.discord.getPosted().stream().flatMap(m -> ((List<?>) m.get("embeds")).stream()).<Map<?, ?>>map(e -> (Map<?, ?>) e).toList();
    }

    @Test
    void globalChatIsPostedAsAnEmbed() throws Exception {
        start("bot-token", "\"200\"", false);
        this.server.chat(this.server.join("Alice"), "hello");
        // The bot posts from JDA's own threads, so the test polls rather than checking at once.
        await(() -> embeds().size() == 1);
        Map<?, ?> embed = embeds().get(0);
        assertEquals(List.of("Alice", "hello", "Channel: Global"), List.of(((Map<?, ?>) embed.get("author")).get("name"),
            embed.get("description"), ((Map<?, ?>) embed.get("footer")).get("text")));
    }

    @Test
    void discordLinesReachPlayersButNotBotsOrCommands() throws Exception {
        start("bot-token", "\"200\"", false);
        Player alice = this.server.join("Alice");
        this.server.chat(alice, "hello");
        await(() -> embeds().size() == 1);
        this.discord.say("bob", "/help");
        this.discord.say("bob", "hi there");
        // Alice's own line plus exactly one relayed line: "hi there" arrived as [Discord] bob,
        // "/help" did not.
        await(() -> said(alice).size() == 2);
        assertEquals(List.of("[G] Alice: hello", "[Discord] bob: hi there"), said(alice));
    }

    @Test
    void joinAndLeaveNoticesOnlyWhenSwitchedOn() throws Exception {
        start("bot-token", "\"200\"", true);
        this.server.join("Alice");
        this.server.quit("Alice");
        await(() -> embeds().size() == 2);
        assertEquals(List.of("✅ **Alice** joined the server.", "❌ **Alice** left the server."),
            embeds().stream().map(e -> e.get("description")).toList());
        stop();
        start("bot-token", "\"200\"", false);
        this.server.join("Alice");
        this.server.quit("Alice");
        this.server.chat(this.server.join("Bob"), "x");
        await(() -> embeds().size() == 1);
        // With notices off, Bob's chat line is the only embed, so the join and quit before it
        // posted nothing.
        assertEquals("x", embeds().get(0).get("description"));
    }

    @Test
    void wrongChannelOrTokenDisablesTheBridgeAndChatGoesOn() throws Exception {
        start("bot-token", "\"999\"", true);
        // Checked right after start, so the bridge gave up on the unknown channel while the plugin
        // enabled.
        assertFalse(ObvoNia.getInstance().getDiscordManager().isEnabled());
        Player alice = this.server.join("Alice");
        this.server.chat(alice, "still here");
        // No await is needed: local chat is delivered within the chat call.
        assertEquals(List.of("[G] Alice: still here"), said(alice));
        stop();
        start("wrong-token", "\"200\"", true);
        assertFalse(ObvoNia.getInstance().getDiscordManager().isEnabled());
    }
}
