/*
 * Relays chat messages between servers over one Redis publish/subscribe channel, encoding each as
 * a JSON object with player, message, channel and this instance's random server id. The
 * constructor reads the config, opens a publishing and a subscribing connection, and starts a
 * daemon thread that stays blocked in subscribe. Any failure while connecting clears enabled,
 * which turns publishMessage and shutdown into no-ops. Incoming messages are handed to the chat
 * manager on the main thread, and ones stamped with this instance's own id are dropped.
 */
package com.obvonia;

import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class RedisManager {
    private final ObvoNia plugin;
    /**
     * Two connections are kept because subscribe blocks its connection on the subscriber thread,
     * so it cannot also publish.
     */
    private Jedis publishJedis;
    private Jedis subscribeJedis;
    private final String channel;
    // Marks this server's own publications, which it hears back on the channel
    private final String serverId = UUID.randomUUID().toString();
    /**
     * Starts from config but is set to false if connecting fails, so it reflects whether Redis is
     * actually usable.
     */
    private boolean enabled;

    public RedisManager(ObvoNia plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        this.enabled = config.getBoolean("redis.enabled", false);
        this.channel = config.getString("redis.channel", "obvonia");

        if (enabled) {
            String host = config.getString("redis.host", "localhost");
            int port = config.getInt("redis.port", 6379);
            String password = config.getString("redis.password", "");

            try {
                publishJedis = new Jedis(host, port);
                subscribeJedis = new Jedis(host, port);

                // The default empty password skips AUTH entirely.
                if (!password.isEmpty()) {
                    publishJedis.auth(password);
                    subscribeJedis.auth(password);
                }

                // Subscribing only after AUTH ensures the blocking connection is already
                // authenticated.
                startSubscriber();
                plugin.getLogger().info("Redis connection established successfully!");
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to connect to Redis: " + e.getMessage());
                enabled = false;
            }
        }
    }

    private void startSubscriber() {
        Thread subscriberThread = new Thread(() -> {
            try {
                subscribeJedis.subscribe(new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject json = (JSONObject) parser.parse(message);
                            // json.get returns null for a missing key, so a message without a
                            // server field is not treated as this server's own.
                            if (serverId.equals(json.get("server"))) {
                                return;
                            }
                            
                            String playerName = (String) json.get("player");
                            String chatMessage = (String) json.get("message");
                            String channelType = (String) json.get("channel");
                            
                            // onMessage runs on the subscriber thread, so the broadcast is
                            // scheduled onto the main server thread for Bukkit API use.
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                plugin.getChatManager().broadcastCrossServerMessage(playerName, chatMessage, channelType);
                            });
                        } catch (ParseException e) {
                            plugin.getLogger().warning("Failed to parse cross-server message: " + e.getMessage());
                        }
                    }
                }, channel);
            } catch (Exception e) {
                // If subscribe throws, the thread logs and ends, and no resubscribe is attempted
                // here.
                plugin.getLogger().severe("Redis subscriber disconnected: " + e.getMessage());
            }
        });
        
        // As a daemon, the blocked subscriber thread does not keep the JVM alive on shutdown.
        subscriberThread.setDaemon(true);
        subscriberThread.start();
    }

    public void publishMessage(String playerName, String message, String channelType) {
        if (!enabled) return;
        
        try {
            JSONObject json = new JSONObject();
            json.put("player", playerName);
            json.put("message", message);
            json.put("channel", channelType);
            json.put("server", serverId);
            
            // Publishes on the caller's thread, and any Redis error is logged rather than rethrown
            // to the chat handler.
            publishJedis.publish(channel, json.toJSONString());
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to publish message to Redis: " + e.getMessage());
        }
    }

    public void shutdown() {
        if (enabled) {
            if (publishJedis != null) {
                publishJedis.close();
            }
            if (subscribeJedis != null) {
                subscribeJedis.close();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
