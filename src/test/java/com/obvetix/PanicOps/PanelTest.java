/*
 * Drives the panel through real HTTP and WebSocket requests against the address in Panel.BASE,
 * covering pairing, page language, socket login, revocation and the chat lines players receive.
 * Commands go through Panel.run, which takes a sender name and a command line and gives back the
 * lines sent in reply. The tests reach into BRIDGE's maps of pending codes and trusted devices to
 * read tokens or to change an expiry. They also queue a task on HOST's server to hold its thread
 * while a request is checked.
 */
package com.obvetix.PanicOps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentBase;
import net.minecraft.util.text.event.ClickEvent;
import org.junit.jupiter.api.Test;

import static com.obvetix.PanicOps.Panel.BRIDGE;
import static com.obvetix.PanicOps.Panel.HOST;
import static com.obvetix.PanicOps.Panel.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pages, pairing and the /ws handshake and protocol. */
class PanelTest {
    @Test
    void latestQrPageMakesANewCodeWithItsPairLink() throws Exception {
        // Strips the announced prefix so that url becomes a path under BASE, the form get() takes.
        String url = Panel.run("Alex", "panicops qr").get(0).replace("Latest pairing QR page: " + Panel.BASE, "");
        String page = get(url).body();
        // Captures the eight uppercase hex digits after class='code-value'; if the page has no
        // such code, replaceAll leaves the whole page and the next assertion fails.
        String code = page.replaceAll("(?s).*class='code-value'>([0-9A-F]{8})<.*", "$1");
        assertTrue(Panel.run("Server", "panicops pending list").stream().anyMatch(line -> line.startsWith("- " + code + " | player=Alex")));
        String pairUrl = "http://127.0.0.1:54321/pair?code=" + code + "&lang=en_us";
        assertTrue(page.contains("href='" + pairUrl + "'"));
        // The same link, URL-encoded as a text parameter: ':' becomes %3A, '/' %2F, '?' %3F, '='
        // %3D and '&' %26.
        assertTrue(page.contains("text=http%3A%2F%2F127.0.0.1%3A54321%2Fpair%3Fcode%3D" + code + "%26lang%3Den_us'"));
        assertTrue(page.contains("<div class='player-name'>Alex</div>"));
        // Without the rest of the query the page answers 401, and swapping the player name also
        // gives 401, so the page only opens through the exact link the command announced.
        assertEquals(401, get("/qr/latest?player=Alex").statusCode());
        assertEquals(401, get(url.replace("player=Alex", "player=Steve")).statusCode());
    }

    @Test
    void pairPageTrustsTheDeviceOnceAndStoresItsToken() throws Exception {
        String code = BRIDGE.createPendingPairCode("Steve");
        HttpResponse<String> response = get("/pair?code=" + code.toLowerCase() + "&name=Pixel%0A7&lang=zh_cn");
        assertEquals(200, response.statusCode());
        // Reads the device id out of the first Set-Cookie header, e.g. panicops_device=abc123;
        // Path=/ gives abc123.
        String deviceId = response.headers().allValues("set-cookie").get(0).replaceAll("panicops_device=(\\w+);.*", "$1");
        String token = BRIDGE.trustedDevicesById.get(deviceId).token;
        assertTrue(response.body().contains("localStorage.setItem('panicops_token','" + token + "')"));
        assertTrue(response.body().contains("设备配对成功：Pixel7"));
        assertTrue(response.body().contains("location.href='/?lang=zh_cn'"));
        // Max-Age 2592000 seconds is 30 days.
        assertTrue(response.headers().allValues("set-cookie").contains("panicops_token=" + token + "; Path=/; Max-Age=2592000; SameSite=Lax"));
        // The new token must also be written to config/panicops_devices.json.
        assertTrue(Files.readString(Path.of("config", "panicops_devices.json")).contains(token));

        // A code works once: the same code a second time is refused with 400.
        assertEquals(400, get("/pair?code=" + code).statusCode());
        String expired = BRIDGE.createPendingPairCode("Steve");
        // paused tells the test that the server thread is inside the task, and answered lets that
        // task finish.
        CompletableFuture<Void> paused = new CompletableFuture<>();
        CompletableFuture<Void> answered = new CompletableFuture<>();
        // Holds the server thread, so that no tick drops the expired code before the request checks it.
        HOST.server.func_152344_a(() -> {
            paused.complete(null);
            answered.join();
        });
        // Waits until the server thread is blocked, so the past expiry set next is checked by the
        // request itself and not removed first by a tick.
        paused.get();
        BRIDGE.pendingPairsByCode.get(expired).expiresAt = System.currentTimeMillis() - 1;
        try {
            assertEquals(400, get("/pair?code=" + expired).statusCode());
        } finally {
            // In finally, so that a failed assertion still frees the server thread for the later
            // tests.
            answered.complete(null);
        }
        // A request with no code at all also gives 400.
        assertEquals(400, get("/pair").statusCode());
    }

    @Test
    void pairApiAnswersWithTheDeviceAndItsToken() throws Exception {
        String code = BRIDGE.createPendingPairCode("Alex");
        // A name of two spaces counts as blank and falls back to Web Device.
        HttpResponse<String> response = get("/pair/api?code=" + code + "&name=%20%20");
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        assertTrue(body.get("ok").getAsBoolean());
        assertEquals("Web Device", body.get("deviceName").getAsString());
        assertEquals(BRIDGE.trustedDevicesById.get(body.get("deviceId").getAsString()).token, body.get("token").getAsString());
        // The device cookie is the second Set-Cookie header of the API answer.
        assertEquals("panicops_device=" + body.get("deviceId").getAsString() + "; Path=/; Max-Age=2592000; SameSite=Lax",
                response.headers().allValues("set-cookie").get(1));

        // The code is spent, so the API answers 400 with ok=false and a message instead of a
        // device.
        response = get("/pair/api?code=" + code);
        assertEquals(400, response.statusCode());
        assertEquals("{\"ok\":false,\"message\":\"pair code expired or invalid\"}", response.body());
    }

    @Test
    void pagesFollowQueryCookieAndAcceptLanguage() throws Exception {
        // With no query, cookie or Accept-Language, the page is in English.
        assertTrue(get("/device/kicked").body().contains("<h1 class='title'>Access Denied</h1>"));
        assertTrue(get("/device/kicked?lang=zh_cn").body().contains("<h1 class='title'>访问被拒绝</h1>"));
        assertTrue(get("/device/kicked", "Cookie", "panicops_lang=zh_cn").body().contains("访问被拒绝"));
        assertTrue(get("/device/kicked", "Accept-Language", "zh-CN,zh;q=0.9").body().contains("访问被拒绝"));
        // An unsupported lang in the query gives English rather than the language of the header,
        // so a lang parameter overrides Accept-Language even when it is not one of the offered
        // languages.
        assertTrue(get("/device/kicked?lang=fr", "Accept-Language", "zh-CN").body().contains("Access Denied"));
        // The header value en-US is stored in the cookie as en_us, the same form the lang
        // parameter uses.
        assertEquals("panicops_lang=en_us; Path=/; Max-Age=2592000; SameSite=Lax",
                get("/", "Accept-Language", "en-US").headers().firstValue("set-cookie").get());
    }

    @Test
    void controlPanelPageIsFilledInBothLanguagesAndOnlyServedToGet() throws Exception {
        // A path that matches no other route still serves the control panel.
        String english = get("/anything").body();
        String chinese = get("/?lang=zh_cn").body();
        // No ${...} placeholder may be left unfilled in either language.
        assertFalse(english.contains("${") || chinese.contains("${"));
        assertTrue(english.contains("<title>Panic Ops</title>") && english.contains(">Pair this device<"));
        assertTrue(chinese.contains("var LANG = 'zh_cn'") && chinese.contains(">配对此设备<"));
        // A new client: the panel closes each connection after its answer, and a POST is not sent again
        // when it meets a pooled connection that was closed.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Panel.BASE + "/"))
                .POST(HttpRequest.BodyPublishers.ofString("x")).build(), HttpResponse.BodyHandlers.ofString());
        // Only GET is served; a POST to / gets 405.
        assertEquals(405, response.statusCode());
    }

    @Test
    void socketAcceptsDeviceCookiesDeviceTokenOrMasterToken() throws Exception {
        // pair returns the same JSON fields as the pair API: deviceId, token and deviceName.
        JsonObject device = Panel.pair("Alex", "Fold");
        String id = device.get("deviceId").getAsString();
        String cookies = "panicops_device=" + id + "; panicops_token=" + device.get("token").getAsString();
        assertEquals("Fold", Panel.connect("", "Cookie", cookies).next("auth_ok").get("deviceName").getAsString());
        assertEquals("Fold", Panel.connect("?token=" + device.get("token").getAsString()).next("auth_ok").get("deviceName").getAsString());
        // change-me is the master token in the panicops.token system property; it logs in under
        // the name MasterToken.
        assertEquals("MasterToken", Panel.connect("?token=change-me").next("auth_ok").get("deviceName").getAsString());

        assertEquals(401, refused("?token=wrong"));
        assertEquals(401, refused("", "Cookie", "panicops_device=" + id + "; panicops_token=wrong"));
        // Revoking with kide makes the same cookies that were accepted above fail the handshake
        // with 401.
        Panel.run("Server", "kide " + id);
        assertEquals(401, refused("", "Cookie", cookies));

        // clearProperty returns the old value, which finally puts back before a second restart, so
        // later tests see the master token again.
        String master = System.clearProperty("panicops.token");
        try {
            Panel.restart();
            // With no master token configured, change-me is no longer accepted.
            assertEquals(401, refused("?token=change-me"));
        } finally {
            System.setProperty("panicops.token", master);
            Panel.restart();
        }
    }

    @Test
    void connectingTellsEveryOnlinePlayerHowToRevokeTheDevice() throws Exception {
        String id = Panel.pair("Steve", "Kindle").get("deviceId").getAsString();
        Panel.connect("?token=" + BRIDGE.trustedDevicesById.get(id).token).next("auth_ok");
        for (EntityPlayerMP player : HOST.server.func_184103_al().func_181057_v()) {
            // The newest chat line of each online player must name the device and give its revoke
            // command.
            TextComponentBase line = player.chat.get(player.chat.size() - 1);
            assertEquals("Device Kindle connected to the Panic Ops panel. To revoke it: /kide " + id + ".", line.getText());
            // The clickable part is the first appended part, and clicking it runs /kide with the
            // device id.
            ClickEvent click = line.siblings.get(0).func_150256_b().clickEvent;
            assertEquals(ClickEvent.Action.RUN_COMMAND, click.action);
            assertEquals("/kide " + id, click.value);
        }
        // The device list shows the device as online while its socket is open.
        assertTrue(Panel.run("Server", "panicops device list").contains("- " + id + " | Kindle | online=true"));
    }

    @Test
    void socketAnswersPingAndReportsBadFrames() throws Exception {
        Panel.Ws ws = Panel.connect("?token=change-me");
        ws.send("{\"type\":\"ping\"}");
        // Waits for a pong in reply to the ping.
        ws.next("pong");
        ws.send("{not json");
        // A frame that is not JSON gets an error message and the socket stays open, since the next
        // frame is still answered.
        assertEquals("Invalid JSON payload", ws.next("error").get("message").getAsString());
        ws.send("{\"type\":\"dance\"}");
        assertEquals("Unsupported message type: dance", ws.next("error").get("message").getAsString());
    }

    @Test
    void aSecondSocketOfTheDeviceKeepsItOnlineWhenTheFirstCloses() throws Exception {
        JsonObject device = Panel.pair("Steve", "Twin");
        String token = "?token=" + device.get("token").getAsString();
        Panel.Ws first = Panel.connect(token);
        first.next("auth_ok");
        Panel.Ws second = Panel.connect(token);
        second.next("auth_ok");
        // Closes the first socket cleanly with code 1000 and waits until the close has completed.
        first.socket.sendClose(1000, "").join();
        first.closed.get();
        // Gives the server time to handle the first close before the kick, so the kick reaches a
        // device that has just lost one of its two sockets.
        Thread.sleep(200);
        Panel.run("Server", "panicops device kick " + device.get("deviceId").getAsString());
        // The kick reaches the remaining socket, showing the device stayed online after its first
        // socket closed.
        second.next("kicked");
    }

    /**
     * Returns the HTTP status of a refused handshake: connect fails with a CompletionException
     * wrapping a WebSocketHandshakeException, whose response holds the status; any other cause
     * fails the cast.
     */
    private static int refused(String query, String... headers) {
        CompletionException failure = assertThrows(CompletionException.class, () -> Panel.connect(query, headers));
        return ((WebSocketHandshakeException) failure.getCause()).getResponse().statusCode();
    }
}
