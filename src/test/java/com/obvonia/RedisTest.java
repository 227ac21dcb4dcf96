/*
 * Checks cross-server chat over Redis pub/sub, with the plugin set to the channel obvonia-test;
 * the field other plays the remote server, publishing JSON lines and counting subscribers. The
 * default channel stays GLOBAL here, so an ordinary chat line is published. start waits until the
 * plugin has subscribed, since a publish before that would reach nobody.
 */
package com.obvonia;

import static com.obvonia.TestServer.await;
import static com.obvonia.TestServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

// Against the redis-server on localhost:6379 that .ci/run starts; this test plays the other server
class RedisTest {
    static final String CHANNEL = "obvonia-test";
    @TempDir
    Path plugins;
    Server server;
    Player staff;
    Player bob;
    Jedis other = new Jedis("localhost", 6379);

    @BeforeEach
    void start() throws Exception {
        this.server = TestServer.start(this.plugins, "redis:\n  enabled: false", "redis:\n  enabled: true",
            "channel: obvonia", "channel: " + CHANNEL);
        this.staff = this.server.join("Staff", "obvonia.chat.staff");
        this.bob = this.server.join("Bob");
        await(() -> this.other.pubsubNumSub(CHANNEL).get(CHANNEL) > 0);
    }

    @AfterEach
    void stop() {
        this.server.stop();
        this.other.close();
    }

    @Test
    void globalLineIsPublishedAsJsonAndShownOnceHere() throws Exception {
        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        JedisPubSub subscriber = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                published.add(message);
            }
        };
        // Jedis subscribe blocks until unsubscribed, so the listener gets its own thread and
        // connection.
        Thread thread = new Thread(() -> new Jedis("localhost", 6379).subscribe(subscriber, CHANNEL));
        thread.start();
        // The plugin's subscription already counts one, so more than one means this listener is
        // ready before Bob speaks.
        await(() -> this.other.pubsubNumSub(CHANNEL).get(CHANNEL) > 1);
        this.server.chat(this.bob, "hello there");
        JSONObject json = (JSONObject) new JSONParser().parse(published.poll(5, TimeUnit.SECONDS));
        // Unsubscribing ends the blocking subscribe and lets the thread finish.
        subscriber.unsubscribe();
        assertEquals(List.of("Bob", "hello there", "GLOBAL"), List.of(json.get("player"), json.get("message"), json.get("channel")));
        Thread.sleep(500);
        // The plugin also gets its own published line back through its subscription; Staff still
        // holds it only once after the pause, so that echo is not shown again.
        assertEquals(List.of("[G] Bob: hello there"), said(this.staff));
    }

    @Test
    void linesFromAnotherServerReachTheAudienceOfTheirChannel() throws Exception {
        for (String channel : List.of("GLOBAL", "STAFF", "ADMIN")) {
            this.other.publish(CHANNEL, "{\"player\":\"Zed\",\"message\":\"hi <red>\",\"channel\":\"" + channel + "\"}");
        }
        await(() -> said(this.staff).size() == 2);
        // GLOBAL reaches both players and STAFF only Staff; ADMIN reaches no one, as neither holds
        // obvonia.chat.admin, and "<red>" stays literal text.
        assertEquals(List.of("[G] Zed: hi <red>", "[Staff] Zed: hi <red>"), said(this.staff));
        assertEquals(List.of("[G] Zed: hi <red>"), said(this.bob));
    }

    @Test
    void unknownChannelOnlyLogsAWarning() throws Exception {
        BlockingQueue<String> warnings = new LinkedBlockingQueue<>();
        // The handler catches records from the logger named ObvoNia as they are logged.
        Logger.getLogger("ObvoNia").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        this.other.publish(CHANNEL, "{\"player\":\"Zed\",\"message\":\"hi\",\"channel\":\"TRADE\"}");
        assertEquals("WARNING Received invalid channel type from cross-server chat: TRADE", warnings.poll(5, TimeUnit.SECONDS));
        // A line for an unknown channel such as TRADE is dropped after the warning.
        assertEquals(List.of(), said(this.bob));
    }
}
