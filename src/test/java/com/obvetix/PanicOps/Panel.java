/*
 * Starts one HOST with the mod loaded and ticking in a static initializer, so every test class in
 * the JVM shares the same server, port 54321 and bridge. BRIDGE is taken by reflection from
 * PanicOpsMod so tests can create pair codes and inspect its maps directly. HTTP calls go through
 * get and pair, and WebSocket sessions through connect. connect returns a Ws listener that queues
 * each incoming JSON message for next and command to read. run and restart drive the in-game side.
 */
package com.obvetix.PanicOps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.text.TextComponentBase;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;

/** The stand-in host with the mod loaded and ticking, shared by every test class, and its clients. */
final class Panel {
    static final String BASE = "http://127.0.0.1:54321";
    static final StandInHost HOST;
    static final WebControlBridge BRIDGE;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        try {
            // Constructed with the names Steve and Alex, which tests use without logging them in.
            HOST = new StandInHost("Steve", "Alex");
            HOST.startTicking();
            // The field is private, so setAccessible is needed. Any failure here becomes an
            // ExceptionInInitializerError, and every class that uses Panel then fails to load.
            Field field = PanicOpsMod.class.getDeclaredField("WEB_CONTROL_BRIDGE");
            field.setAccessible(true);
            BRIDGE = (WebControlBridge) field.get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Panel() {
    }

    /** Stops the server and starts it again in the same process. */
    static void restart() throws InterruptedException {
        HOST.mod.onServerStopped(new FMLServerStoppedEvent());
        // The same 300 ms pause after which CommandsTest finds the port closed.
        Thread.sleep(300);
        HOST.mod.onServerStarting(new FMLServerStartingEvent(HOST.server));
    }

    /** Runs a command line as a sender with that name and returns the texts it was sent. */
    static List<String> run(String senderName, String line) {
        // The list is returned once runCommand returns, so it holds only messages sent during that
        // call.
        List<String> texts = new ArrayList<>();
        HOST.server.runCommand(new ICommandSender() {
            public String func_70005_c_() {
                return senderName;
            }

            public void func_145747_a(TextComponentBase message) {
                texts.add(message.getText());
            }
        }, line);
        return texts;
    }

    static HttpResponse<String> get(String pathAndQuery, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + pathAndQuery));
        // Headers are name/value pairs handed to HttpRequest.Builder.headers, which needs an even
        // count.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Pairs a new device for the player through /pair/api and returns its answer. */
    static JsonObject pair(String player, String name) throws Exception {
        String code = BRIDGE.createPendingPairCode(player);
        // The code and name go into the query without encoding, so the names passed here contain
        // no spaces or reserved characters.
        return JsonParser.parseString(get("/pair/api?code=" + code + "&name=" + name).body()).getAsJsonObject();
    }

    static Ws connect(String query, String... headers) {
        Ws ws = new Ws();
        WebSocket.Builder builder = HTTP.newWebSocketBuilder();
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        // join blocks until the handshake ends, and a refused handshake surfaces here as an
        // exception, which the device-removal test relies on.
        ws.socket = builder.buildAsync(URI.create("ws://127.0.0.1:54321/ws" + query), ws).join();
        return ws;
    }

    static final class Ws implements WebSocket.Listener {
        /**
         * Filled on the HttpClient's listener thread and drained on the test thread.
         */
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        /**
         * Completes with the close status code, for example 4001 after a device kick.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        WebSocket socket;
        private final StringBuilder partial = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message can arrive in fragments. Text builds up until last is true, is then parsed
            // as one JSON object, and the buffer is reset.
            partial.append(data);
            if (last) {
                received.add(JsonParser.parseString(partial.toString()).getAsJsonObject());
                partial.setLength(0);
            }
            // Asks for the next message; without this request the WebSocket stops delivering after
            // the current one.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        void send(String json) {
            socket.sendText(json, true).join();
        }

        /** The next message of one of those types, skipping others (such as snapshots). */
        JsonObject next(String... types) throws InterruptedException {
            // A single 5-second deadline covers the whole wait, however many other messages are
            // skipped.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                JsonObject message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                // Messages of other types are dropped for good, not kept for a later call.
                if (message != null && List.of(types).contains(message.get("type").getAsString())) {
                    return message;
                }
            }
            throw new AssertionError("no message of type " + List.of(types));
        }

        /** Sends a command and returns the answer to it: a command_result or an error. */
        JsonObject command(String json) throws InterruptedException {
            // The next command_result or error is taken as the answer, so a leftover answer from
            // an earlier command would be returned in its place.
            send(json);
            return next("command_result", "error");
        }
    }
}
