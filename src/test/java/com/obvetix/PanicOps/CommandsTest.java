/*
 * Exercises the in-game side of the mod through HOST: server stop and start, the chat sent on
 * login, the panicops and kide commands, their tab completion and pair-code expiry. Commands run
 * either through Panel.run, which collects the texts a named sender receives, or through
 * HOST.server.runCommand for a real player whose chat list is read afterwards. Devices are paired
 * with Panel.pair, and pair codes are made directly on BRIDGE. The tests read and change BRIDGE's
 * qrKeysByPlayer and pendingPairsByCode maps to check state.
 */
package com.obvetix.PanicOps;

import com.google.gson.JsonObject;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.command.CommandBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentBase;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import org.junit.jupiter.api.Test;

import static com.obvetix.PanicOps.Panel.BRIDGE;
import static com.obvetix.PanicOps.Panel.HOST;
import static com.obvetix.PanicOps.Panel.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The in-game jobs: lifecycle, login chat, /panicops, /kide, tab completion and code expiry. */
class CommandsTest {
    /**
     * Latest-QR page URL up to the player name; tests append the name and then &key= with that
     * player's key from BRIDGE.qrKeysByPlayer.
     */
    private static final String LATEST_QR = "http://127.0.0.1:54321/qr/latest?player=";

    @Test
    void stopClosesThePanelAndASecondStartReloadsTrustedDevices() throws Exception {
        // The device is paired before the stop, so it must reappear after the second start.
        String deviceId = Panel.pair("Steve", "Tablet").get("deviceId").getAsString();
        HOST.mod.onServerStopped(new FMLServerStoppedEvent());
        // Same 300 ms pause as Panel.restart, after which the port must be closed.
        Thread.sleep(300);
        assertEquals("Trusted devices: 0", run("Server", "panicops device list").get(0));
        // Nothing may listen on port 54321 while stopped, so opening a socket throws.
        assertThrows(Exception.class, () -> new Socket("127.0.0.1", 54321).close());

        // The commands are cleared so the next assertion proves that the start registers panicops
        // and kide again.
        HOST.server.commands.clear();
        HOST.mod.onServerStarting(new FMLServerStartingEvent(HOST.server));
        new Socket("127.0.0.1", 54321).close();
        assertTrue(HOST.server.commands.keySet().containsAll(List.of("panicops", "kide")));
        // The reloaded device shows online=false, since no socket is open for it yet.
        assertTrue(run("Server", "panicops device list").contains("- " + deviceId + " | Tablet | online=false"));
    }

    @Test
    void loginSendsPanelUrlPairCodeAndLatestQrLink() {
        EntityPlayerMP player = HOST.login("Carol");
        List<String> chat = player.chat.stream().map(TextComponentBase::getText).toList();
        assertEquals("Panic Ops panel: http://127.0.0.1:54321", chat.get(0));
        // The pair code is the last space-separated word of the second chat line.
        String code = chat.get(1).substring(chat.get(1).lastIndexOf(' ') + 1);
        assertTrue(BRIDGE.listPendingPairCodes().contains(code));
        assertEquals("Pair link: http://127.0.0.1:54321/pair?code=" + code, chat.get(2));
        assertTrue(chat.get(3).startsWith("Pair QR image: https://"));
        String latestQr = LATEST_QR + "Carol&key=" + BRIDGE.qrKeysByPlayer.get("Carol");
        // The fifth component is clickable and opens the latest-QR page; the sixth repeats the
        // same URL as plain text.
        assertEquals(latestQr, clickValue(player.chat.get(4)));
        assertEquals("Latest pairing QR page: " + latestQr, chat.get(5));
        // Seven lines in total; the last one is counted but its text is not checked.
        assertEquals(7, chat.size());
    }

    @Test
    void qrGivesTheLatestQrPageAsTextAndLink() {
        // Steve exists from HOST's construction, so he is fetched from the server rather than
        // logged in; before marks where the qr command's messages start.
        EntityPlayerMP steve = HOST.server.func_184103_al().func_152612_a("Steve");
        int before = steve.chat.size();
        HOST.server.runCommand(steve, "/panicops qr");
        String latestQr = LATEST_QR + "Steve&key=" + BRIDGE.qrKeysByPlayer.get("Steve");
        assertEquals("Latest pairing QR page: " + latestQr, steve.chat.get(before).getText());
        assertEquals(latestQr, clickValue(steve.chat.get(before + 1)));
        // An extra argument makes qr answer with a usage line instead.
        assertTrue(run("Server", "panicops qr extra").get(0).startsWith("/panicops qr |"));
    }

    @Test
    void deviceKickClosesTheSocketButKeepsTrustAndRemoveRevokesIt() throws Exception {
        JsonObject device = Panel.pair("Steve", "Phone");
        String id = device.get("deviceId").getAsString();
        String token = "?token=" + device.get("token").getAsString();
        Panel.Ws ws = Panel.connect(token);
        // Waiting for auth_ok ensures the session exists before the list is expected to show
        // online=true.
        ws.next("auth_ok");
        assertTrue(run("Server", "panicops device list").contains("- " + id + " | Phone | online=true"));

        assertEquals(List.of("Device " + id + " was kicked; it stays trusted and may reconnect."),
                run("Server", "panicops device kick " + id));
        // A kick sends a kicked message and then closes the socket with code 4001.
        assertEquals("Device session has been revoked", ws.next("kicked").get("message").getAsString());
        assertEquals(4001, ws.closed.get(5, TimeUnit.SECONDS));
        // The same token still authenticates, because kick leaves the device trusted.
        Panel.connect(token).next("auth_ok");

        assertEquals(List.of("Device " + id + " was removed and can no longer connect."),
                run("Server", "panicops device remove " + id));
        assertFalse(BRIDGE.listTrustedDeviceIds().contains(id));
        // After removal the WebSocket handshake itself fails, so connect throws.
        assertThrows(Exception.class, () -> Panel.connect(token));

        assertEquals(List.of("No trusted device with id " + id + "."), run("Server", "panicops device kick " + id));
        assertEquals(List.of("Missing device id. Use /panicops device list to see the ids."),
                run("Server", "panicops device remove"));
    }

    @Test
    void pendingListsAndRemovesCodes() {
        String code = BRIDGE.createPendingPairCode("Alex");
        // expiresIn may show 299 or 300, since a second can pass between creating the five-minute
        // code and listing it.
        assertTrue(run("Server", "panicops pending list").stream()
                .anyMatch(line -> line.matches("- " + code + " \\| player=Alex \\| expiresIn=(299|300)s")));
        // Removal matches the code whatever its case, and the reply echoes it as typed, in
        // lowercase.
        assertEquals(List.of("Pair code " + code.toLowerCase() + " was removed."),
                run("Server", "panicops pending remove " + code.toLowerCase()));
        // A second removal finds nothing and names the code as given.
        assertEquals(List.of("No pending pair code " + code + "."), run("Server", "panicops pending remove " + code));
        assertEquals(List.of("Usage: /panicops pending remove <code>"), run("Server", "panicops pending remove"));
    }

    @Test
    void kideRemovesADevice() throws Exception {
        String id = Panel.pair("Alex", "Watch").get("deviceId").getAsString();
        // kide removes and disconnects in one step, unlike device kick, which keeps trust.
        assertEquals(List.of("Device " + id + " was removed and disconnected."), run("Alex", "kide " + id));
        assertFalse(BRIDGE.listTrustedDeviceIds().contains(id));
        // A leading slash is accepted too.
        assertEquals(List.of("No trusted device with id " + id + "."), run("Alex", "/kide " + id));
        assertEquals(List.of("/kide <deviceId>"), run("Alex", "kide"));
    }

    @Test
    void tabCompletesCategoriesActionsDeviceIdsAndCodes() throws Exception {
        String id = Panel.pair("Steve", "Laptop").get("deviceId").getAsString();
        String code = BRIDGE.createPendingPairCode("Steve");
        // Top-level suggestions come in a fixed order.
        assertEquals(List.of("qr", "device", "pending"), complete("panicops", ""));
        // Prefix matching ignores case, so D gives device.
        assertEquals(List.of("device"), complete("panicops", "D"));
        assertEquals(List.of("kick"), complete("panicops", "device", "k"));
        assertEquals(List.of("list", "remove"), complete("panicops", "pending", ""));
        assertTrue(complete("panicops", "device", "remove", "").contains(id));
        // A lowercase prefix still completes to the code in its stored case.
        assertEquals(List.of(code), complete("panicops", "pending", "remove", code.toLowerCase()));
        assertEquals(List.of(id), complete("kide", id.substring(0, 10)));
        // Nothing is suggested after qr.
        assertEquals(List.of(), complete("panicops", "qr", ""));
    }

    @Test
    void pairCodesExpireAfterFiveMinutes() throws Exception {
        String code = BRIDGE.createPendingPairCode("Steve");
        // Setting expiresAt to now makes the code due at once; 200 ms later listPendingPairCodes
        // must no longer include it.
        BRIDGE.pendingPairsByCode.get(code).expiresAt = System.currentTimeMillis();
        Thread.sleep(200);
        assertFalse(BRIDGE.listPendingPairCodes().contains(code));
    }

    private static List<String> complete(String command, String... args) {
        // Looks up the handler HOST registered under that name and asks it for completions,
        // passing the server as both of the first two arguments and null as the last.
        CommandBase handler = HOST.server.commands.get(command);
        return handler.func_184883_a(HOST.server, HOST.server, args, null);
    }

    private static String clickValue(TextComponentBase message) {
        // Fails unless the component opens a URL, and returns that URL.
        ClickEvent click = message.func_150256_b().clickEvent;
        assertEquals(ClickEvent.Action.OPEN_URL, click.action);
        return click.value;
    }
}
