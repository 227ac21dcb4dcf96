// Stand-in for the Discord service, for ObvoNia's Discord bridge: the part of Discord's REST API (on
// PORT) and gateway (WebSocket on PORT+1) that JDA uses here, with one guild, its bot and one text
// channel. Not Discord. Each line typed as NAME: TEXT is posted in the channel by the user NAME.
package standin.discord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONValue;

public class DiscordStandIn extends WebSocketServer {
    private final String token;
    private final String guildId;
    private final String channelId;
    private final HttpServer rest;
    private final Map<String, Object> bot = user("1", "ObvoBot", true);
    private final AtomicLong ids = new AtomicLong(1000);
    private final AtomicLong sequence = new AtomicLong();
    private final List<Map<String, Object>> posted = new CopyOnWriteArrayList<>();

    public DiscordStandIn(String token, String guildId, String channelId, int port) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port + 1));
        this.token = token;
        this.guildId = guildId;
        this.channelId = channelId;
        this.rest = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.rest.createContext("/api/", this::handle);
        setReuseAddr(true);
    }

    // java -cp stubs-1.0-server.jar standin.discord.DiscordStandIn TOKEN GUILD_ID CHANNEL_ID PORT
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[3]);
        DiscordStandIn discord = new DiscordStandIn(args[0], args[1], args[2], port);
        discord.start();
        System.out.println("api-url: http://127.0.0.1:" + port + "/api/  gateway-url: ws://127.0.0.1:" + (port + 1));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            if (line.contains(": ")) {
                discord.say(line.substring(0, line.indexOf(": ")), line.substring(line.indexOf(": ") + 2));
            }
        }
        discord.shutdown();
    }

    @Override
    public void start() {
        this.rest.start();
        super.start();
    }

    public void shutdown() throws InterruptedException {
        this.rest.stop(0);
        stop(1000);
    }

    // The messages posted in the channel, the bot's and the users'
    public List<Map<String, Object>> getPosted() {
        return this.posted;
    }

    public void say(String name, String text) {
        // User ids come from the name's hash rather than Discord snowflakes, so one name always
        // gets one id.
        post(user(Integer.toUnsignedString(name.hashCode()), name, false), Map.of("content", text));
    }

    private static Map<String, Object> object(Object... pairs) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static Map<String, Object> user(String id, String name, boolean bot) {
        return object("id", id, "username", name, "discriminator", "0000", "avatar", null, "bot", bot);
    }

    // REST: the bot user for its token, and new messages in the channel
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/(v\\d+/)?", "");
        int status = 200;
        Object answer;
        if (!("Bot " + this.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = object("message", "401: Unauthorized", "code", 0);
        } else if (path.equals("users/@me")) {
            answer = this.bot;
        } else if (path.equals("channels/" + this.channelId + "/messages") && exchange.getRequestMethod().equals("POST")) {
            answer = post(this.bot, (Map<?, ?>) JSONValue.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else {
            // Any other route gets 404 here, though Discord serves many more.
            status = 404;
            answer = object("message", "404: Not Found", "code", 0);
        }
        byte[] body = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // A message in the channel: kept, printed, and sent to the gateway as Discord does
    @SuppressWarnings("unchecked")
    private Map<String, Object> post(Map<String, Object> author, Map<?, ?> body) {
        for (Object embed : body.get("embeds") == null ? List.of() : (List<?>) body.get("embeds")) {
            ((Map<Object, Object>) embed).put("type", "rich");
        }
        // Ids count up from 1001 rather than being snowflakes, which on Discord encode a time.
        Map<String, Object> message = object("id", String.valueOf(this.ids.incrementAndGet()), "type", 0,
            "channel_id", this.channelId, "author", author, "content", body.get("content") == null ? "" : body.get("content"),
            "embeds", body.get("embeds") == null ? List.of() : body.get("embeds"), "attachments", List.of(),
            "mentions", List.of(), "mention_roles", List.of(), "timestamp", OffsetDateTime.now().toString(), "tts", false, "pinned", false);
        this.posted.add(message);
        System.out.println("[discord] " + author.get("username") + ": " + message.get("content") + " " + message.get("embeds"));
        Map<String, Object> event = new LinkedHashMap<>(message);
        event.put("guild_id", this.guildId);
        event.put("member", object("roles", List.of(), "joined_at", message.get("timestamp")));
        // Sent to every open socket, even one that has not identified, unlike Discord.
        broadcast(dispatch("MESSAGE_CREATE", event));
        return message;
    }

    private String dispatch(String type, Object data) {
        // One sequence counter serves all connections, whereas Discord numbers each session's
        // events separately.
        return JSONValue.toJSONString(object("op", 0, "t", type, "s", this.sequence.incrementAndGet(), "d", data));
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.send(JSONValue.toJSONString(object("op", 10, "d", object("heartbeat_interval", 41250))));
    }

    // Gateway: HEARTBEAT is acknowledged; IDENTIFY gets READY and the guild
    @Override
    public void onMessage(WebSocket socket, String text) {
        Object op = ((Map<?, ?>) JSONValue.parse(text)).get("op");
        if (op.equals(1L)) {
            socket.send("{\"op\":11}");
        } else if (op.equals(2L)) {
            socket.send(dispatch("READY", object("v", 10, "session_id", "standin", "user", this.bot,
                "guilds", List.of(object("id", this.guildId, "unavailable", true)), "private_channels", List.of())));
            socket.send(dispatch("GUILD_CREATE", object("id", this.guildId, "name", "Stand-in guild",
                "owner_id", this.bot.get("id"), "afk_timeout", 300, "member_count", 1,
                "members", List.of(object("user", this.bot, "roles", List.of(), "joined_at", OffsetDateTime.now().toString())),
                "roles", List.of(), "channels", List.of(object("id", this.channelId, "type", 0, "name", "minecraft",
                    "position", 0, "permission_overwrites", List.of())),
                "threads", List.of(), "emojis", List.of(), "guild_scheduled_events", List.of(), "voice_states", List.of())));
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
