/*
 * Bridges a Minecraft server and a WebSocket control panel. start loads paired devices and saved
 * teleport points from JSON files under config, then hands this object to a NettyPanelServer; stop
 * shuts that server down and empties every in-memory map. On each player login a short-lived pair
 * code and panel links go to that player in chat, and every fourth end-phase tick a JSON snapshot
 * of all online players is broadcast to open sockets. Panel requests enter through handleCommand,
 * which validates and rate-limits them on the calling thread and passes game changes to
 * server.func_152344_a as deferred tasks. Those tasks reply to the sending channel through
 * sendToChannel, and all shared state sits in concurrent maps.
 */
package com.obvetix.PanicOps;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.Logger;

public class WebControlBridge {
    private static final String BIND_HOST = "0.0.0.0";
    private static final int PORT = 54321;
    /**
     * onServerTick counts end-phase ticks up to this value, then resets and pushes a snapshot, so
     * snapshots go out on every fourth tick.
     */
    private static final int PUSH_INTERVAL_TICKS = 4;
    /**
     * Upper bound for the radius of the four area actions; handleCommand clamps every request into
     * 4..96 before scheduling it.
     */
    private static final int MAX_CLEAR_RADIUS = 96;
    /**
     * Minimum gap per channel between two rate-limited commands; actions in the bypassRateLimit
     * list of handleCommand ignore it.
     */
    private static final long COMMAND_COOLDOWN_MS = 1000L;
    /**
     * Pair codes live five minutes (300 000 ms) from creation, after which
     * cleanupExpiredPendingCodes drops them.
     */
    private static final long PAIR_CODE_TTL_MS = 5L * 60L * 1000L;
    public static final String DEVICE_COOKIE = "panicops_device";
    public static final String TOKEN_COOKIE = "panicops_token";
    public static final String LANG_COOKIE = "panicops_lang";
    /**
     * Sent as the message of the kicked frame in kickDevice just before the socket is closed.
     */
    public static final String KICKED_MESSAGE = "Device session has been revoked";

    /**
     * Both JSON files sit in a relative config directory, so their location follows the process
     * working directory; the load methods create that directory when it is absent.
     */
    private static final File DEVICES_FILE = new File("config", "panicops_devices.json");
    private static final File TELEPORTS_FILE = new File("config", "panicops_teleports.json");
    /**
     * One shared Gson instance serves both files and all threads; Gson instances can be shared
     * across threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * LAST_COMMAND_TS holds the epoch-millisecond time of the channel's last rate-limited command,
     * and DEVICE_ID_ATTR holds the device id that resolveTeleportOwner looks up; the values live
     * per channel, so each socket has its own cooldown.
     */
    public static final AttributeKey<Long> LAST_COMMAND_TS = AttributeKey.valueOf("panicops.lastCommandTs");
    public static final AttributeKey<String> DEVICE_ID_ATTR = AttributeKey.valueOf("panicops.deviceId");
    public static final AttributeKey<String> DEVICE_NAME_ATTR = AttributeKey.valueOf("panicops.deviceName");

    /**
     * Volatile so that values written by start and stop are seen by whichever thread calls in
     * later.
     */
    private volatile MinecraftServer server;
    private volatile Logger logger;
    private volatile NettyPanelServer panelServer;
    /**
     * Trimmed value of the panicops.token system property as read in start, or null when that
     * property is blank; package-visible rather than private.
     */
    volatile String masterToken;
    /**
     * lanIp is what WebUtils.detectLanIp found; advertisedHost is the forced host when one is
     * configured, otherwise that same LAN address, and buildBaseUrl prefers it.
     */
    private volatile String lanIp;
    private volatile String advertisedHost;

    /**
     * Counts end-phase ticks since the last snapshot; only onServerTick and stop touch it.
     */
    private int tickCounter;

    /**
     * trustedDevicesById and trustedDeviceByToken are two views of the same paired devices (id to
     * record, token to id) and must change together. loadTrustedDevices rebuilds both and
     * kickDevice with removeTrust removes from both. Only the id map is written to disk.
     */
    final Map<String, DeviceRecord> trustedDevicesById = new ConcurrentHashMap<>();
    final Map<String, String> trustedDeviceByToken = new ConcurrentHashMap<>();
    /**
     * Keyed by the upper-case eight-character code from createPendingPairCode; removePendingPair
     * upper-cases its input to match.
     */
    final Map<String, PendingPairRecord> pendingPairsByCode = new ConcurrentHashMap<>();
    /**
     * Player name to the random key embedded in that player's latest-QR link; created once per
     * name and kept until stop.
     */
    final Map<String, String> qrKeysByPlayer = new ConcurrentHashMap<>();
    /**
     * Live socket per device id; kickDevice removes the entry as it closes the channel, and
     * listTrustedDevices reports online=true only for ids present here.
     */
    final Map<String, Channel> channelsByDeviceId = new ConcurrentHashMap<>();
    /**
     * Ids whose trust was revoked by kickDevice; a temporary kick removes the id again.
     */
    final Set<String> kickedDeviceIds = ConcurrentHashMap.newKeySet();
    /**
     * Player name to point name to saved point, written back to TELEPORTS_FILE after every create,
     * update and delete.
     */
    final Map<String, Map<String, TeleportPoint>> teleportPointsByPlayer = new ConcurrentHashMap<>();

    /**
     * Data files are loaded before the running-server check. A second start call therefore reloads
     * both files from disk, even though it then returns without starting another panel.
     */
    void start(MinecraftServer minecraftServer, Logger modLogger) {
        this.server = minecraftServer;
        this.logger = modLogger;
        
        // Load persisted data
        loadTrustedDevices();
        loadTeleportPoints();

        if (this.panelServer != null) {
            modLogger.warn("Web panel already running at {}:{}", BIND_HOST, PORT);
            return;
        }

        // panicops.host wins over panicops.publicHost; both are trimmed, and if both are blank the
        // detected LAN address is advertised.
        String forcedHost = System.getProperty("panicops.host", "").trim();
        if (forcedHost.isEmpty()) {
            forcedHost = System.getProperty("panicops.publicHost", "").trim();
        }

        this.lanIp = WebUtils.detectLanIp();
        this.advertisedHost = forcedHost.isEmpty() ? this.lanIp : forcedHost;
        // Without a configured token no master token is accepted.
        String configuredToken = System.getProperty("panicops.token", "").trim();
        this.masterToken = configuredToken.isEmpty() ? null : configuredToken;

        // On a failed start the field is reset to null, which keeps onPlayerLogin and onServerTick
        // inactive because both return early while panelServer is null.
        this.panelServer = new NettyPanelServer(BIND_HOST, PORT, this, modLogger);
        try {
            this.panelServer.start();
            modLogger.info("Panic Ops panel started on {}", buildBaseUrl());
        } catch (Exception ex) {
            modLogger.error("Failed to start Panic Ops panel", ex);
            this.panelServer = null;
        }
    }

    /**
     * The field is cleared before the old server stops, so tick and login handlers see null and
     * return early during shutdown. In-memory state is cleared but not saved; the JSON files keep
     * their last written contents and are read again by the next start.
     */
    void stop() {
        NettyPanelServer active = this.panelServer;
        this.panelServer = null;
        this.tickCounter = 0;

        if (active != null) {
            active.stop();
        }

        trustedDevicesById.clear();
        trustedDeviceByToken.clear();
        pendingPairsByCode.clear();
        qrKeysByPlayer.clear();
        channelsByDeviceId.clear();
        kickedDeviceIds.clear();
        teleportPointsByPlayer.clear();
        if (logger != null) {
            logger.info("Panic Ops panel stopped.");
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side player entities get pairing links, and nothing is sent while the panel
        // is down.
        if (!(event.player instanceof EntityPlayerMP) || panelServer == null) {
            return;
        }

        EntityPlayerMP player = (EntityPlayerMP) event.player;
        // Each login creates a fresh code without removing earlier ones, so a player who
        // reconnects holds several pending codes until the older ones expire.
        String code = createPendingPairCode(player.func_70005_c_());

        String panelUrl = buildBaseUrl();
        String pairUrl = panelUrl + "/pair?code=" + WebUtils.urlEncode(code);
        // The pairing URL, URL-encoded, becomes the text parameter of the public quickchart.io QR
        // endpoint, so the image link renders that URL as a QR code.
        String qrImageUrl = "https://quickchart.io/qr?size=260&text=" + WebUtils.urlEncode(pairUrl);
        String latestQrPageUrl = buildLatestQrPageUrl(player.func_70005_c_());

        // Chat lines are translation keys with arguments; the visible text comes from the language
        // files.
        player.func_145747_a(new TextComponentTranslation("panicops.chat.panel", panelUrl));
        player.func_145747_a(new TextComponentTranslation("panicops.chat.pair_code", code));
        player.func_145747_a(new TextComponentTranslation("panicops.chat.pair_url", pairUrl));
        player.func_145747_a(new TextComponentTranslation("panicops.chat.qr_image_url", qrImageUrl));

        // The latest-QR line is clickable: its style opens latestQrPageUrl on click and shows a
        // translated hover hint.
        TextComponentTranslation latestQrLink = new TextComponentTranslation("panicops.chat.latest_qr_link");
        latestQrLink.func_150255_a(new net.minecraft.util.text.Style()
                .func_150238_a(net.minecraft.util.text.TextFormatting.AQUA)
                .func_150228_d(true)
                .func_150241_a(new net.minecraft.util.text.event.ClickEvent(
                        net.minecraft.util.text.event.ClickEvent.Action.OPEN_URL, latestQrPageUrl))
                .func_150209_a(new net.minecraft.util.text.event.HoverEvent(
                        net.minecraft.util.text.event.HoverEvent.Action.SHOW_TEXT,
                        new TextComponentTranslation("panicops.chat.latest_qr_hover"))));
        player.func_145747_a(latestQrLink);

        player.func_145747_a(new TextComponentTranslation("panicops.chat.latest_qr_url", latestQrPageUrl));
        player.func_145747_a(new TextComponentTranslation("panicops.chat.open_hint"));
    }

    /**
     * Announces a newly connected device to every online player; returns quietly when the server
     * or its player list is not available yet.
     */
    void onDeviceConnected(String deviceId, String deviceName) {
        if (server == null || server.func_184103_al() == null) {
            return;
        }

        // Blank or null inputs fall back to placeholder text, so the announcement always has a
        // name and an id to show; a null id, for example, yields the clickable text /kide unknown.
        String safeName = deviceName == null || deviceName.trim().isEmpty() ? "UnknownDevice" : deviceName.trim();
        String safeId = deviceId == null || deviceId.trim().isEmpty() ? "unknown" : deviceId.trim();

        TextComponentTranslation line = new TextComponentTranslation("panicops.chat.device_connected", safeName);
        line.func_150256_b().func_150238_a(net.minecraft.util.text.TextFormatting.YELLOW);
        // The appended link runs the /kide command with the device id when clicked; the same id
        // appears as the visible text.
        TextComponentString quickKick = new TextComponentString("/kide " + safeId);
        quickKick.func_150255_a(new net.minecraft.util.text.Style()
                .func_150238_a(net.minecraft.util.text.TextFormatting.AQUA)
                .func_150228_d(true)
                .func_150241_a(new net.minecraft.util.text.event.ClickEvent(
                        net.minecraft.util.text.event.ClickEvent.Action.RUN_COMMAND, "/kide " + safeId))
                .func_150209_a(new net.minecraft.util.text.event.HoverEvent(
                        net.minecraft.util.text.event.HoverEvent.Action.SHOW_TEXT,
                new TextComponentTranslation("panicops.chat.kide_hover"))));
        line.func_150257_a(quickKick);
        line.func_150258_a(".");

        for (EntityPlayerMP online : server.func_184103_al().func_181057_v()) {
            online.func_145747_a(line.func_150259_f());
        }
    }

    /**
     * Only the END phase is handled, so each server tick runs this body once rather than twice.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || panelServer == null || server == null) {
            return;
        }

        // Expired pair codes are purged on every tick, before the push-interval check, so expiry
        // does not depend on sockets being open.
        cleanupExpiredPendingCodes();

        // Trace with PUSH_INTERVAL_TICKS = 4: the first three ticks leave the counter at 1, 2 and
        // 3 and return; the fourth reaches 4, resets it to 0 and broadcasts. When no socket is
        // open the snapshot is not built at all.
        tickCounter++;
        if (tickCounter < PUSH_INTERVAL_TICKS) {
            return;
        }

        tickCounter = 0;
        if (panelServer.hasActiveWs()) {
            panelServer.broadcast(buildSnapshot(server));
        }
    }

    /**
     * Formats each trusted device as 'id | name | online=true/false'. Because the id leads each
     * line, sorting the strings orders them by device id.
     */
    List<String> listTrustedDevices() {
        List<String> result = new ArrayList<>();
        for (DeviceRecord record : trustedDevicesById.values()) {
            boolean online = channelsByDeviceId.containsKey(record.deviceId);
            result.add(record.deviceId + " | " + record.deviceName + " | online=" + online);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Remaining time is floored to whole seconds and clamped at zero, since a code can outlive its
     * expiry until the next cleanup. For example, 299 500 ms left prints expiresIn=299s and -200
     * ms prints 0s.
     */
    List<String> listPendingPairs() {
        List<String> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (PendingPairRecord record : pendingPairsByCode.values()) {
            long leftSec = Math.max((record.expiresAt - now) / 1000L, 0L);
            result.add(record.code + " | player=" + record.playerName + " | expiresIn=" + leftSec + "s");
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Both methods return sorted copies of the keys; later map changes do not affect the returned
     * lists.
     */
    List<String> listTrustedDeviceIds() {
        List<String> ids = new ArrayList<>(trustedDevicesById.keySet());
        Collections.sort(ids);
        return ids;
    }

    List<String> listPendingPairCodes() {
        List<String> codes = new ArrayList<>(pendingPairsByCode.keySet());
        Collections.sort(codes);
        return codes;
    }

    /**
     * Input is trimmed and upper-cased to match stored codes, so ' ab12cd34 ' removes AB12CD34.
     * Returns false for blank input or an unknown code.
     */
    boolean removePendingPair(String code) {
        if (code == null || code.trim().isEmpty()) {
            return false;
        }
        return pendingPairsByCode.remove(code.trim().toUpperCase()) != null;
    }

    /**
     * With removeTrust=true the device is marked kicked, disconnected and deleted from both trust
     * maps, and the file is rewritten. With removeTrust=false only the live socket is closed and
     * any kicked mark is cleared. Returns false for blank or unknown ids, so a socket without a
     * trusted record cannot be kicked here.
     */
    public boolean kickDevice(String deviceId, boolean removeTrust) {
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return false;
        }

        String normalized = deviceId.trim();
        DeviceRecord record = trustedDevicesById.get(normalized);
        if (record == null) {
            return false;
        }

        // Add to kicked set immediately to prevent reconnection while system processes
        if (removeTrust) {
            kickedDeviceIds.add(normalized);
        }

        // The channel is removed first, so listTrustedDevices shows the device offline at once,
        // even before the close completes.
        Channel channel = channelsByDeviceId.remove(normalized);
        if (channel != null && channel.isActive()) {
            JsonObject kicked = new JsonObject();
            kicked.addProperty("type", "kicked");
            kicked.addProperty("message", KICKED_MESSAGE);
            // sendToChannel only queues this frame on the event loop; the close frame below is
            // queued after it, and the CLOSE listener shuts the connection once the close frame
            // has been written.
            sendToChannel(channel, kicked);
            // Ordered close event on channel to ensure kicked message is flushed first.
            channel.eventLoop().execute(() -> channel.writeAndFlush(new CloseWebSocketFrame(4001, "kicked"))
                    .addListener(ChannelFutureListener.CLOSE));
        }

        if (removeTrust) {
            // This is a permanent deletion: remove from all storage
            trustedDevicesById.remove(normalized);
            // The token index is cleared using the token from the record fetched before removal.
            trustedDeviceByToken.remove(record.token);
            saveTrustedDevices();
            // kickedDeviceIds already has it from above
        } else {
            // This is a temporary kick (force logout only), not deletion
            kickedDeviceIds.remove(normalized);
        }
        return true;
    }

    /**
     * Records are re-keyed by their own deviceId and indexed by token, instead of relying on the
     * JSON object keys; if two records share an id, the later one wins. A missing, empty or
     * malformed file leaves both maps as they are, because they are only cleared after parsing
     * yields a map.
     */
    private void loadTrustedDevices() {
        File configDir = new File("config");
        // Creating the config directory here means later saves can open their FileWriter without a
        // missing parent directory.
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        if (!DEVICES_FILE.exists()) {
            return;
        }
        try (java.io.FileReader reader = new java.io.FileReader(DEVICES_FILE)) {
            Type type = new TypeToken<Map<String, DeviceRecord>>(){}.getType();
            Map<String, DeviceRecord> loaded = GSON.fromJson(reader, type);
            if (loaded != null) {
                trustedDevicesById.clear();
                trustedDeviceByToken.clear();
                for (DeviceRecord r : loaded.values()) {
                    trustedDevicesById.put(r.deviceId, r);
                    trustedDeviceByToken.put(r.token, r.deviceId);
                }
                if (logger != null) {
                    logger.info("Loaded " + loaded.size() + " trusted devices from config.");
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.error("Failed to load trusted devices", e);
            }
        }
    }

    /**
     * Rewrites the whole file from trustedDevicesById each time; write failures are only logged,
     * which leaves the in-memory maps as the only copy of the change.
     */
    void saveTrustedDevices() {
        try (java.io.FileWriter writer = new java.io.FileWriter(DEVICES_FILE)) {
            GSON.toJson(trustedDevicesById, writer);
        } catch (IOException e) {
            if (logger != null) {
                logger.error("Failed to save trusted devices", e);
            }
        }
    }

    /**
     * Unlike loadTrustedDevices, the map is cleared once parsing succeeds even when the file
     * parses to null (an empty file, for example), leaving no teleport points. A parse error is
     * thrown before the clear and keeps the current map.
     */
    private void loadTeleportPoints() {
        File configDir = new File("config");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        if (!TELEPORTS_FILE.exists()) {
            return;
        }
        try (java.io.FileReader reader = new java.io.FileReader(TELEPORTS_FILE)) {
            Type type = new TypeToken<Map<String, Map<String, TeleportPoint>>>(){}.getType();
            Map<String, Map<String, TeleportPoint>> loaded = GSON.fromJson(reader, type);
            teleportPointsByPlayer.clear();
            if (loaded != null) {
                teleportPointsByPlayer.putAll(loaded);
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.error("Failed to load teleport points", e);
            }
        }
    }

    /**
     * Called after each create, update or delete of a teleport point; each call writes the full
     * map for every player.
     */
    private void saveTeleportPoints() {
        try (java.io.FileWriter writer = new java.io.FileWriter(TELEPORTS_FILE)) {
            GSON.toJson(teleportPointsByPlayer, writer);
        } catch (IOException e) {
            if (logger != null) {
                logger.error("Failed to save teleport points", e);
            }
        }
    }

    /**
     * Host precedence is advertisedHost, then lanIp, then the loopback address, so a URL is always
     * produced; the scheme is plain http and the port is always PORT.
     */
    String buildBaseUrl() {
        String host = advertisedHost;
        if (host == null || host.trim().isEmpty()) {
            host = lanIp;
        }
        if (host == null || host.trim().isEmpty()) {
            host = "127.0.0.1";
        }
        return "http://" + host + ":" + PORT;
    }

    /**
     * A blank name is replaced by the literal 'player', so all blank callers share one key. The
     * key is a dash-free random UUID of 32 hex characters, made on the first request and reused
     * for every later link for that name until stop clears the map.
     */
    String buildLatestQrPageUrl(String playerName) {
        String safePlayer = playerName == null || playerName.trim().isEmpty() ? "player" : playerName.trim();
        // The key lets only those handed this link make pair codes for the player.
        String key = qrKeysByPlayer.computeIfAbsent(safePlayer, name -> UUID.randomUUID().toString().replace("-", ""));
        return buildBaseUrl() + "/qr/latest?player=" + WebUtils.urlEncode(safePlayer) + "&key=" + key;
    }

    /**
     * Dispatches one panel request by its action field. Catalog requests answer at once, and
     * teleport_point_list skips the rate limit. Every other action passes the per-channel cooldown
     * unless bypassRateLimit lists it. Payload fields are read and validated here, before the
     * hand-off to server.func_152344_a, so each deferred task captures only plain values; player
     * lookups and world changes happen inside those tasks. Missing action or player fields become
     * empty strings, and an empty player name means the first online player in resolvePlayer.
     */
    void handleCommand(Channel sender, JsonObject payload) {
        if (server == null || payload == null) {
            return;
        }

        // Gson accessors such as getAsString and getAsInt throw on fields of the wrong JSON kind;
        // nothing in handleCommand catches them, so such exceptions reach the caller before
        // anything is scheduled.
        String action = payload.has("action") ? payload.get("action").getAsString() : "";
        String playerName = payload.has("player") ? payload.get("player").getAsString() : "";
        // The two catalog requests need no player and no rate-limit check; they read the
        // registries directly on the calling thread.
        if ("list_enchantments".equals(action)) {
            sendEnchantmentsCatalog(sender);
            return;
        }
        if ("list_potions".equals(action)) {
            sendPotionsCatalog(sender);
            return;
        }
        // Listing teleport points returns before the rate-limit check and goes through
        // resolveTeleportOwner, so a device only sees its bound owner's points.
        if ("teleport_point_list".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP owner = resolveTeleportOwner(sender, playerName);
                if (owner == null) {
                    sendError(sender, "No owned online player found for this device.");
                    return;
                }
                sendTeleportPoints(sender, owner.func_70005_c_());
            });
            return;
        }
        // Actions listed here skip the cooldown and leave LAST_COMMAND_TS unchanged. Every other
        // action is limited, including the four area actions, gamemode, time_set, weather_clear
        // and unknown actions.
        boolean bypassRateLimit = "set_enchantment_level".equals(action)
            || "set_potion_level".equals(action)
            || "set_health".equals(action)
            || "set_food".equals(action)
            || "set_durability".equals(action)
            || "heal".equals(action)
            || "feed".equals(action)
            || "repair_armor".equals(action)
            || "repair_hands".equals(action)
            || "clear_effects".equals(action)
            || "teleport_spawn".equals(action)
            || "teleport_point_list".equals(action)
            || "teleport_point_create".equals(action)
            || "teleport_point_update".equals(action)
            || "teleport_point_delete".equals(action)
            || "teleport_point_go".equals(action);
        // Trace with a 1000 ms cooldown: a limited command at 10 000 stores 10 000. Another at 10
        // 600 is rejected (600 < 1000) and does not update the stamp. One at 11 000 passes (1000
        // is not < 1000) and stores 11 000. The first command on a channel always passes because
        // the attribute is still null.
        long now = System.currentTimeMillis();
        Long last = sender.attr(LAST_COMMAND_TS).get();
        if (!bypassRateLimit && last != null && now - last < COMMAND_COOLDOWN_MS) {
            sendError(sender, "Command rate limited. Wait a moment and retry.");
            return;
        }
        if (!bypassRateLimit) {
            sender.attr(LAST_COMMAND_TS).set(now);
        }

        // Radius examples for the four area actions: a missing field gives 32, 2 is raised to 4,
        // and 200 is capped at 96.
        if ("clear_hostile".equals(action)) {
            int requestedRadius = payload.has("radius") ? payload.get("radius").getAsInt() : 32;
            int radius = Math.min(Math.max(requestedRadius, 4), MAX_CLEAR_RADIUS);
            server.func_152344_a(() -> clearNearbyHostiles(sender, playerName, radius));
            return;
        }

        // Same clamping as clear_hostile; the four area actions differ only in the hostileOnly and
        // kill flags passed to processNearbyLiving.
        if ("kill_nearby_hostiles".equals(action)) {
            int requestedRadius = payload.has("radius") ? payload.get("radius").getAsInt() : 32;
            int radius = Math.min(Math.max(requestedRadius, 4), MAX_CLEAR_RADIUS);
            server.func_152344_a(() -> killNearbyHostiles(sender, playerName, radius));
            return;
        }

        if ("clear_nearby_all".equals(action)) {
            int requestedRadius = payload.has("radius") ? payload.get("radius").getAsInt() : 32;
            int radius = Math.min(Math.max(requestedRadius, 4), MAX_CLEAR_RADIUS);
            server.func_152344_a(() -> clearNearbyAllLiving(sender, playerName, radius));
            return;
        }

        if ("kill_nearby_all".equals(action)) {
            int requestedRadius = payload.has("radius") ? payload.get("radius").getAsInt() : 32;
            int radius = Math.min(Math.max(requestedRadius, 4), MAX_CLEAR_RADIUS);
            server.func_152344_a(() -> killNearbyAllLiving(sender, playerName, radius));
            return;
        }

        // heal and feed reply only on success; when no player resolves, the task ends without
        // sending anything.
        if ("heal".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player != null) {
                    // Sets health to the same value the snapshot reports as maxHealth.
                    player.func_70606_j(player.func_110138_aP());
                    sendSuccess(sender, "healed", "Player healed: " + player.func_70005_c_());
                }
            });
            return;
        }

        if ("feed".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player != null) {
                    player.func_71024_bL().func_75114_a(20);
                    player.func_71024_bL().func_75119_b(5.0F);
                    sendSuccess(sender, "fed", "Player fed: " + player.func_70005_c_());
                }
            });
            return;
        }

        // The missing-value check runs before scheduling, so a request without value is rejected
        // at once, with no world access.
        if ("set_health".equals(action)) {
            if (!payload.has("value")) {
                sendError(sender, "Missing health value");
                return;
            }
            float requestedHealth = payload.get("value").getAsFloat();
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player == null) {
                    sendError(sender, "No online player found.");
                    return;
                }
                // Clamped between 0 and the player's maxHealth at the moment the task runs; for
                // example, 50 with maxHealth 20 becomes 20, and -3 becomes 0.
                float clamped = Math.max(0.0F, Math.min(requestedHealth, player.func_110138_aP()));
                player.func_70606_j(clamped);
                sendSuccess(sender, "set_health", "Health set to " + clamped + " for " + player.func_70005_c_());
            });
            return;
        }

        if ("set_food".equals(action)) {
            if (!payload.has("value")) {
                sendError(sender, "Missing food value");
                return;
            }
            int requestedFood = payload.get("value").getAsInt();
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player == null) {
                    sendError(sender, "No online player found.");
                    return;
                }
                // Food is clamped to 0..20, so 25 becomes 20; the snapshot reads the same stat
                // back as food.
                int clamped = Math.max(0, Math.min(requestedFood, 20));
                player.func_71024_bL().func_75114_a(clamped);
                sendSuccess(sender, "set_food", "Food set to " + clamped + " for " + player.func_70005_c_());
            });
            return;
        }

        if ("repair_armor".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player != null) {
                    // Applies func_77964_b(0) to each non-empty armor stack passing func_77984_f,
                    // the same test serializeStack uses before reporting durability.
                    for (net.minecraft.item.ItemStack stack : player.field_71071_by.field_70460_b) {
                        if (!stack.func_190926_b() && stack.func_77984_f()) {
                            stack.func_77964_b(0);
                        }
                    }
                    sendSuccess(sender, "repaired_armor", "Armor repaired for " + player.func_70005_c_());
                }
            });
            return;
        }

        if ("repair_hands".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player != null) {
                    // Main hand and off hand are handled independently; an empty or non-qualifying
                    // stack in one hand does not stop the other from being repaired.
                    net.minecraft.item.ItemStack main = player.func_184614_ca();
                    if (!main.func_190926_b() && main.func_77984_f()) {
                        main.func_77964_b(0);
                    }
                    net.minecraft.item.ItemStack off = player.func_184592_cb();
                    if (!off.func_190926_b() && off.func_77984_f()) {
                        off.func_77964_b(0);
                    }
                    sendSuccess(sender, "repaired_hands", "Held items repaired for " + player.func_70005_c_());
                }
            });
            return;
        }

        if ("clear_effects".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player != null) {
                    // Effects are gathered into a list first and removed afterwards, so the
                    // active-effect collection is not changed while it is being iterated; removed
                    // counts the collected potions.
                    List<net.minecraft.potion.Potion> toRemove = new ArrayList<>();
                    for (net.minecraft.potion.PotionEffect effect : player.func_70651_bq()) {
                        if (effect != null && effect.func_188419_a() != null) {
                            toRemove.add(effect.func_188419_a());
                        }
                    }
                    for (net.minecraft.potion.Potion potion : toRemove) {
                        player.func_184589_d(potion);
                    }
                    sendSuccess(sender, "effects_cleared", "Effects cleared for " + player.func_70005_c_() + ", removed=" + toRemove.size());
                }
            });
            return;
        }

        if ("gamemode".equals(action)) {
            // Mode defaults to '0' when absent, which parseGameType maps to SURVIVAL; an unknown
            // mode is reported only when the player resolves.
            String modeRaw = payload.has("mode") ? payload.get("mode").getAsString() : "0";
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player != null) {
                    GameType mode = parseGameType(modeRaw);
                    if (mode == null) {
                        sendError(sender, "Unknown gamemode: " + modeRaw);
                        return;
                    }
                    player.func_71033_a(mode);
                    sendSuccess(sender, "gamemode_changed", "Gamemode set to " + mode.func_77149_b());
                }
            });
            return;
        }

        if ("time_set".equals(action)) {
            // A missing time field sets the time to 0. The world is the target player's, or the
            // first entry of field_71305_c when no player resolves, so the command still applies
            // with nobody online.
            long time = payload.has("time") ? payload.get("time").getAsLong() : 0L;
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                net.minecraft.world.World world = player != null ? player.field_70170_p : server.field_71305_c[0];
                world.func_72877_b(time);
                sendSuccess(sender, "time_set", "Time set to " + time);
            });
            return;
        }

        // Uses the same world choice as time_set and writes fixed values through func_72912_H();
        // the reply is the same whichever world was chosen.
        if ("weather_clear".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                net.minecraft.world.World world = player != null ? player.field_70170_p : server.field_71305_c[0];
                world.func_72912_H().func_176142_i(12000);
                world.func_72912_H().func_76080_g(0);
                world.func_72912_H().func_76090_f(0);
                world.func_72912_H().func_76084_b(false);
                world.func_72912_H().func_76069_a(false);
                sendSuccess(sender, "weather_clear", "Weather cleared");
            });
            return;
        }

        // Validated on the calling thread: value must be present. target and slot default to
        // empty, which setItemDurability rejects, producing an error that names both.
        if ("set_durability".equals(action)) {
            if (!payload.has("value")) {
                sendError(sender, "Missing durability value");
                return;
            }
            String target = payload.has("target") ? payload.get("target").getAsString() : "";
            String slot = payload.has("slot") ? payload.get("slot").getAsString() : "";
            int durability = payload.get("value").getAsInt();
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player == null) {
                    sendError(sender, "No online player found.");
                    return;
                }
                boolean applied = setItemDurability(player, target, slot, durability);
                if (!applied) {
                    sendError(sender, "Cannot set durability for target=" + target + ", slot=" + slot);
                    return;
                }
                sendSuccess(sender, "set_durability", "Durability updated for " + player.func_70005_c_());
            });
            return;
        }

        // level defaults to 0 when absent, which removes the enchantment instead of adding it.
        if ("set_enchantment_level".equals(action)) {
            String slot = payload.has("slot") ? payload.get("slot").getAsString() : "";
            String enchantId = payload.has("enchantId") ? payload.get("enchantId").getAsString() : "";
            int level = payload.has("level") ? payload.get("level").getAsInt() : 0;
            if (enchantId.trim().isEmpty()) {
                sendError(sender, "Missing enchantId");
                return;
            }
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player == null) {
                    sendError(sender, "No online player found.");
                    return;
                }
                net.minecraft.item.ItemStack handStack = resolveHandStack(player, slot);
                if (handStack == null || handStack.func_190926_b()) {
                    sendError(sender, "No item in selected hand.");
                    return;
                }
                // enchantId is looked up through Enchantment.func_180305_b; an id it does not know
                // gets an error before the stack is touched.
                net.minecraft.enchantment.Enchantment enchant = net.minecraft.enchantment.Enchantment.func_180305_b(enchantId);
                if (enchant == null) {
                    sendError(sender, "Unknown enchantment: " + enchantId);
                    return;
                }
                // The stack's enchantments are read into a map, changed, and written back whole
                // with func_82782_a. Levels are clamped to 0..32767: 40000 becomes 32767, and 0 or
                // a negative level deletes the entry.
                Map<net.minecraft.enchantment.Enchantment, Integer> enchantMap = net.minecraft.enchantment.EnchantmentHelper.func_82781_a(handStack);
                int clamped = Math.max(0, Math.min(level, 32767));
                if (clamped <= 0) {
                    enchantMap.remove(enchant);
                } else {
                    enchantMap.put(enchant, clamped);
                }
                net.minecraft.enchantment.EnchantmentHelper.func_82782_a(enchantMap, handStack);
                sendSuccess(sender, "set_enchantment_level", "Updated enchantment " + enchantId + " to " + clamped);
            });
            return;
        }

        if ("set_potion_level".equals(action)) {
            String potionId = payload.has("potionId") ? payload.get("potionId").getAsString() : "";
            int level = payload.has("level") ? payload.get("level").getAsInt() : 0;
            if (potionId.trim().isEmpty()) {
                sendError(sender, "Missing potionId");
                return;
            }
            server.func_152344_a(() -> {
                EntityPlayerMP player = resolvePlayer(playerName);
                if (player == null) {
                    sendError(sender, "No online player found.");
                    return;
                }
                net.minecraft.potion.Potion potion = net.minecraft.potion.Potion.func_180142_b(potionId);
                if (potion == null) {
                    sendError(sender, "Unknown potion: " + potionId);
                    return;
                }
                // Level 1 means amplifier 0, matching buildSnapshot, which reports level as
                // func_76458_c() + 1; for example, level 3 applies amplifier 2. A level of 0 or
                // below removes the effect instead.
                int clamped = Math.max(0, Math.min(level, 32767));
                if (clamped <= 0) {
                    player.func_184589_d(potion);
                } else {
                    int amplifier = clamped - 1;
                    player.func_70690_d(new net.minecraft.potion.PotionEffect(potion, 72000, amplifier, false, true));
                }
                sendSuccess(sender, "set_potion_level", "Updated potion " + potionId + " to " + clamped);
            });
            return;
        }

        // Like the teleport-point actions, the spawn teleport acts only on the device's bound
        // owner; the player field counts only when it binds an owner for the first time.
        if ("teleport_spawn".equals(action)) {
            server.func_152344_a(() -> {
                EntityPlayerMP owner = resolveTeleportOwner(sender, playerName);
                if (owner == null) {
                    sendError(sender, "No owned online player found for this device.");
                    return;
                }
                // The spawn block position is offset by 0.5 on x and z to reach the middle of the
                // block, and by 1.0 on y; yaw and pitch keep the player's current facing.
                BlockPos spawn = owner.func_130014_f_().func_175694_M();
                owner.field_71135_a.func_147364_a(
                    spawn.func_177958_n() + 0.5,
                    spawn.func_177956_o() + 1.0,
                    spawn.func_177952_p() + 0.5,
                    owner.field_70177_z,
                    owner.field_70125_A);
                sendSuccess(sender, "teleport_spawn", "Teleported to world spawn: " + owner.func_70005_c_());
            });
            return;
        }

        // Teleport-point actions only read their names here; the scheduled methods normalise them
        // by trimming and capping them at 32 characters.
        if ("teleport_point_create".equals(action)) {
            String name = payload.has("name") ? payload.get("name").getAsString() : "";
            server.func_152344_a(() -> createTeleportPoint(sender, playerName, name));
            return;
        }

        if ("teleport_point_update".equals(action)) {
            String oldName = payload.has("oldName") ? payload.get("oldName").getAsString() : "";
            String newName = payload.has("newName") ? payload.get("newName").getAsString() : "";
            server.func_152344_a(() -> updateTeleportPoint(sender, playerName, oldName, newName));
            return;
        }

        if ("teleport_point_delete".equals(action)) {
            String name = payload.has("name") ? payload.get("name").getAsString() : "";
            server.func_152344_a(() -> deleteTeleportPoint(sender, playerName, name));
            return;
        }

        if ("teleport_point_go".equals(action)) {
            String name = payload.has("name") ? payload.get("name").getAsString() : "";
            server.func_152344_a(() -> goTeleportPoint(sender, playerName, name));
            return;
        }

        // Reached for an empty or unrecognised action, after the rate-limit check has already
        // stamped the channel.
        sendError(sender, "Unknown action: " + action);
    }

    /**
     * target selects armor or hands and slot selects the piece, both compared case-insensitively
     * after trimming; any other combination returns false. durability is the remaining value
     * wanted, not the damage.
     */
    private boolean setItemDurability(EntityPlayerMP player, String target, String slot, int durability) {
        if (player == null) {
            return false;
        }
        net.minecraft.item.ItemStack stack = net.minecraft.item.ItemStack.field_190927_a;
        String normalizedTarget = target == null ? "" : target.trim().toLowerCase(java.util.Locale.ROOT);
        String normalizedSlot = slot == null ? "" : slot.trim().toLowerCase(java.util.Locale.ROOT);
        if ("armor".equals(normalizedTarget)) {
            int index;
            switch (normalizedSlot) {
                // Indices follow the armor list order, boots=0 to helmet=3, the same order
                // buildSnapshot labels with armorSlotNames.
                case "helmet": index = 3; break;
                case "chestplate": index = 2; break;
                case "leggings": index = 1; break;
                case "boots": index = 0; break;
                default: return false;
            }
            // Rejects an index beyond the end of the armor list.
            if (index < 0 || index >= player.field_71071_by.field_70460_b.size()) {
                return false;
            }
            stack = player.field_71071_by.field_70460_b.get(index);
        } else if ("hands".equals(normalizedTarget)) {
            if ("mainhand".equals(normalizedSlot)) {
                stack = player.func_184614_ca();
            } else if ("offhand".equals(normalizedSlot)) {
                stack = player.func_184592_cb();
            } else {
                return false;
            }
        } else {
            return false;
        }

        // Stacks that are empty, fail func_77984_f, or report a non-positive func_77958_k are
        // rejected, so the subtraction below has a real range.
        if (stack == null || stack.func_190926_b() || !stack.func_77984_f()) {
            return false;
        }
        int max = stack.func_77958_k();
        if (max <= 0) {
            return false;
        }
        // Trace with func_77958_k() = 250: value 300 clamps to 250 and writes 0; value 100 writes
        // 150; value -5 clamps to 0 and writes 250. This is the inverse of serializeStack, which
        // reports durability as max minus func_77952_i().
        int clampedRemaining = Math.max(0, Math.min(durability, max));
        stack.func_77964_b(max - clampedRemaining);
        return true;
    }

    /**
     * Accepts mainhand/main_hand and offhand/off_hand in any case. Anything else yields null,
     * which set_enchantment_level reports as no item in the selected hand.
     */
    private net.minecraft.item.ItemStack resolveHandStack(EntityPlayerMP player, String slot) {
        String normalized = slot == null ? "" : slot.trim().toLowerCase(java.util.Locale.ROOT);
        if ("mainhand".equals(normalized) || "main_hand".equals(normalized)) {
            return player.func_184614_ca();
        }
        if ("offhand".equals(normalized) || "off_hand".equals(normalized)) {
            return player.func_184592_cb();
        }
        return null;
    }

    /**
     * Lists each registered enchantment with its registry id and the name func_77316_c gives for
     * level 1; entries without a registry name are skipped.
     */
    private void sendEnchantmentsCatalog(Channel sender) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "enchantments_catalog");
        JsonArray list = new JsonArray();
        for (net.minecraft.enchantment.Enchantment enchantment : net.minecraft.enchantment.Enchantment.field_185264_b) {
            if (enchantment == null || enchantment.getRegistryName() == null) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", enchantment.getRegistryName().toString());
            entry.addProperty("name", enchantment.func_77316_c(1));
            list.add(entry);
        }
        response.add("items", list);
        sendToChannel(sender, response);
    }

    /**
     * Same reply shape as the enchantment catalog, with func_76393_a supplying each potion's name.
     */
    private void sendPotionsCatalog(Channel sender) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "potions_catalog");
        JsonArray list = new JsonArray();
        for (net.minecraft.potion.Potion potion : net.minecraft.potion.Potion.field_188414_b) {
            if (potion == null || potion.getRegistryName() == null) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", potion.getRegistryName().toString());
            entry.addProperty("name", potion.func_76393_a());
            list.add(entry);
        }
        response.add("items", list);
        sendToChannel(sender, response);
    }

    /**
     * The numbers 0-3, the full names and the short forms map to the four modes
     * case-insensitively. ' Creative ' and 'c' both give CREATIVE, while null, blank or anything
     * else gives null.
     */
    private GameType parseGameType(String raw) {
        if (raw == null) {
            return null;
        }
        String mode = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (mode.isEmpty()) {
            return null;
        }
        switch (mode) {
            case "0":
            case "survival":
            case "s":
                return GameType.SURVIVAL;
            case "1":
            case "creative":
            case "c":
                return GameType.CREATIVE;
            case "2":
            case "adventure":
            case "a":
                return GameType.ADVENTURE;
            case "3":
            case "spectator":
            case "sp":
                return GameType.SPECTATOR;
            default:
                return null;
        }
    }

    /**
     * Each of the four wrappers only fixes the hostileOnly and kill flags and the action name
     * echoed back in the reply.
     */
    private void clearNearbyHostiles(Channel sender, String playerName, int radius) {
        processNearbyLiving(sender, playerName, radius, true, false, "clear_hostile");
    }

    private void killNearbyHostiles(Channel sender, String playerName, int radius) {
        processNearbyLiving(sender, playerName, radius, true, true, "kill_nearby_hostiles");
    }

    private void clearNearbyAllLiving(Channel sender, String playerName, int radius) {
        processNearbyLiving(sender, playerName, radius, false, false, "clear_nearby_all");
    }

    private void killNearbyAllLiving(Channel sender, String playerName, int radius) {
        processNearbyLiving(sender, playerName, radius, false, true, "kill_nearby_all");
    }

    /**
     * Acts on living non-player entities in an axis-aligned cube of half-width radius around the
     * target, so the corners reach further than radius; with radius 32 the box spans 64 blocks on
     * each axis. hostileOnly keeps only IMob entities. With kill set, func_70097_a applies
     * DamageSource.field_76380_i with Float.MAX_VALUE; otherwise func_70106_y is called. removed
     * counts every entity acted on, whatever that call does.
     */
    private void processNearbyLiving(Channel sender, String playerName, int radius, boolean hostileOnly, boolean kill, String action) {
        if (server == null) {
            return;
        }
        EntityPlayerMP target = resolvePlayer(playerName);
        if (target == null) {
            sendError(sender, "No online player found to anchor the clear action.");
            return;
        }
        AxisAlignedBB area = new AxisAlignedBB(
            target.field_70165_t - radius, target.field_70163_u - radius, target.field_70161_v - radius,
            target.field_70165_t + radius, target.field_70163_u + radius, target.field_70161_v + radius);
        // Other players are excluded whichever flags are set, and func_70089_S must hold for each
        // candidate.
        List<EntityLivingBase> entities = target.field_70170_p.func_175647_a(EntityLivingBase.class, area,
            entity -> entity.func_70089_S()
                && !(entity instanceof EntityPlayerMP)
                && (!hostileOnly || entity instanceof IMob));
        int removed = 0;
        for (EntityLivingBase entity : new ArrayList<>(entities)) {
            if (kill) {
                entity.func_70097_a(DamageSource.field_76380_i, Float.MAX_VALUE);
            } else {
                entity.func_70106_y();
            }
            removed++;
        }
        // The reply carries removed, radius and the anchor player's name instead of a message.
        JsonObject response = new JsonObject();
        response.addProperty("type", "command_result");
        response.addProperty("action", action);
        response.addProperty("removed", removed);
        response.addProperty("radius", radius);
        response.addProperty("player", target.func_70005_c_());
        sendToChannel(sender, response);
    }

    /**
     * With nobody online this returns null before any lookup. A blank name picks the first online
     * player; a non-blank name is trimmed and looked up through func_152612_a. Callers treat null
     * as no online player.
     */
    private EntityPlayerMP resolvePlayer(String playerName) {
        if (server == null || server.func_184103_al().func_181057_v().isEmpty()) {
            return null;
        }
        if (playerName != null && !playerName.trim().isEmpty()) {
            return server.func_184103_al().func_152612_a(playerName.trim());
        }
        return server.func_184103_al().func_181057_v().get(0);
    }

    /**
     * Expired codes are purged first. A code is the first eight hex digits of a random UUID,
     * upper-cased, so it uses only 0-9 and A-F; a clash with an existing code replaces that
     * pending record.
     */
    String createPendingPairCode(String playerName) {
        cleanupExpiredPendingCodes();
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        PendingPairRecord record = new PendingPairRecord();
        record.code = code;
        record.playerName = playerName;
        record.createdAt = System.currentTimeMillis();
        record.expiresAt = record.createdAt + PAIR_CODE_TTL_MS;
        pendingPairsByCode.put(code, record);
        return code;
    }

    /**
     * A code is dropped once now reaches expiresAt, so one created at time T is removed from T +
     * 300 000 ms onward.
     */
    private void cleanupExpiredPendingCodes() {
        long now = System.currentTimeMillis();
        pendingPairsByCode.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
    }

    /**
     * Builds the broadcast payload, stamped with the current epoch milliseconds: one entry per
     * online player with health, food, saturation, armor, both hands, nearby radar entities and
     * active effects.
     */
    private JsonObject buildSnapshot(MinecraftServer mcServer) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "snapshot");
        root.addProperty("time", System.currentTimeMillis());

        JsonArray players = new JsonArray();
        for (EntityPlayerMP player : mcServer.func_184103_al().func_181057_v()) {
            JsonObject playerJson = new JsonObject();
            playerJson.addProperty("name", player.func_70005_c_());
            playerJson.addProperty("uuid", player.func_110124_au().toString());
            playerJson.addProperty("health", player.func_110143_aJ());
            playerJson.addProperty("maxHealth", player.func_110138_aP());
            playerJson.addProperty("food", player.func_71024_bL().func_75116_a());
            playerJson.addProperty("saturation", player.func_71024_bL().func_75115_e());

            JsonArray armor = new JsonArray();
            // armorSlotNames[i] labels index i, which assumes at most four armor entries; index 0
            // is boots and 3 is helmet, matching setItemDurability.
            String[] armorSlotNames = {"boots", "leggings", "chestplate", "helmet"};
            for (int i = 0; i < player.field_71071_by.field_70460_b.size(); i++) {
                JsonObject armorJson = serializeStack(player.field_71071_by.field_70460_b.get(i));
                armorJson.addProperty("slot", armorSlotNames[i]);
                armor.add(armorJson);
            }
            playerJson.add("armor", armor);

            JsonObject hands = new JsonObject();
            hands.add("mainHand", serializeStack(player.func_184614_ca()));
            hands.add("offHand", serializeStack(player.func_184592_cb()));
            playerJson.add("hands", hands);

            playerJson.add("nearbyEntities", buildNearbyEntities(player));

            JsonArray effects = new JsonArray();
            // Effects without a potion or registry name are skipped; level is reported as
            // func_76458_c() + 1, the form set_potion_level accepts.
            for (net.minecraft.potion.PotionEffect effect : player.func_70651_bq()) {
                if (effect == null || effect.func_188419_a() == null || effect.func_188419_a().getRegistryName() == null) {
                    continue;
                }
                JsonObject effectJson = new JsonObject();
                effectJson.addProperty("id", effect.func_188419_a().getRegistryName().toString());
                effectJson.addProperty("name", effect.func_188419_a().func_76393_a());
                effectJson.addProperty("level", effect.func_76458_c() + 1);
                effectJson.addProperty("duration", effect.func_76459_b());
                effects.add(effectJson);
            }
            playerJson.add("activeEffects", effects);

            players.add(playerJson);
        }

        root.add("players", players);
        return root;
    }

    /**
     * Collects radar data around one player: each living non-player entity in a cube of half-width
     * 96, reported only by horizontal offsets dx/dz and a kind, with no id or height.
     */
    private JsonArray buildNearbyEntities(EntityPlayerMP player) {
        JsonArray arr = new JsonArray();
        if (player == null || player.field_70170_p == null) {
            return arr;
        }
        int radius = 96;
        AxisAlignedBB area = new AxisAlignedBB(
                player.field_70165_t - radius, player.field_70163_u - radius, player.field_70161_v - radius,
                player.field_70165_t + radius, player.field_70163_u + radius, player.field_70161_v + radius);
        List<EntityLivingBase> entities = player.field_70170_p.func_175647_a(EntityLivingBase.class, area,
                entity -> entity.func_70089_S() && !(entity instanceof EntityPlayerMP));
        for (EntityLivingBase entity : entities) {
            JsonObject e = new JsonObject();
            e.addProperty("dx", entity.field_70165_t - player.field_70165_t);
            e.addProperty("dz", entity.field_70161_v - player.field_70161_v);
            e.addProperty("kind", classifyRadarKind(entity));
            arr.add(e);
        }
        return arr;
    }

    /**
     * The three neutral classes are tested before IMob, so they come out neutral even where one of
     * them also implements IMob. Remaining IMob entities are hostile, and everything else is
     * passive.
     */
    private String classifyRadarKind(EntityLivingBase entity) {
        if (entity instanceof EntityIronGolem || entity instanceof EntityWolf || entity instanceof EntityPigZombie) {
            return "neutral";
        }
        if (entity instanceof IMob) {
            return "hostile";
        }
        return "passive";
    }

    /**
     * Sends the owner's points sorted by name; null names sort as empty and are then skipped. An
     * owner with no map gets an empty points array.
     */
    private void sendTeleportPoints(Channel sender, String ownerName) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "teleport_points");
        response.addProperty("owner", ownerName);
        JsonArray points = new JsonArray();
        Map<String, TeleportPoint> byName = teleportPointsByPlayer.get(ownerName);
        if (byName != null) {
            List<TeleportPoint> sorted = new ArrayList<>(byName.values());
            sorted.sort(Comparator.comparing(point -> point.name == null ? "" : point.name));
            for (TeleportPoint p : sorted) {
                if (p == null || p.name == null) {
                    continue;
                }
                JsonObject obj = new JsonObject();
                obj.addProperty("name", p.name);
                obj.addProperty("dimension", p.dimension);
                obj.addProperty("x", p.x);
                obj.addProperty("y", p.y);
                obj.addProperty("z", p.z);
                points.add(obj);
            }
        }
        response.add("points", points);
        sendToChannel(sender, response);
    }

    /**
     * A device's first successful claim binds it. If the record has no ownerPlayer yet, the
     * claimed online player becomes the owner and is saved, and after that the claimed name is
     * ignored. An unpaired socket, an offline bound owner, and a blank or offline claim all yield
     * null.
     */
    private EntityPlayerMP resolveTeleportOwner(Channel sender, String claimedPlayerName) {
        if (sender == null || server == null || server.func_184103_al() == null) {
            return null;
        }
        String deviceId = sender.attr(DEVICE_ID_ATTR).get();
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return null;
        }
        DeviceRecord record = trustedDevicesById.get(deviceId.trim());
        if (record == null) {
            return null;
        }

        // Once set, ownerPlayer always wins over the name sent in the payload.
        if (record.ownerPlayer != null && !record.ownerPlayer.trim().isEmpty()) {
            return server.func_184103_al().func_152612_a(record.ownerPlayer.trim());
        }

        String fallback = claimedPlayerName == null ? "" : claimedPlayerName.trim();
        if (!fallback.isEmpty()) {
            EntityPlayerMP claimed = server.func_184103_al().func_152612_a(fallback);
            if (claimed != null) {
                // Stores the name as the server reports it, not as typed, then persists the
                // binding with the device file.
                record.ownerPlayer = claimed.func_70005_c_();
                saveTrustedDevices();
                return claimed;
            }
        }
        return null;
    }

    /**
     * Saves the owner's current position under the name, overwriting any existing point with that
     * name; the refreshed list follows the success reply.
     */
    private void createTeleportPoint(Channel sender, String claimedPlayerName, String rawName) {
        EntityPlayerMP owner = resolveTeleportOwner(sender, claimedPlayerName);
        if (owner == null) {
            sendError(sender, "No owned online player found for this device.");
            return;
        }

        String name = normalizeTeleportName(rawName);
        if (name == null) {
            sendError(sender, "Teleport point name is required.");
            return;
        }

        Map<String, TeleportPoint> byName = teleportPointsByPlayer.computeIfAbsent(owner.func_70005_c_(), k -> new ConcurrentHashMap<>());
        byName.put(name, fromPlayerPosition(owner, name));
        saveTeleportPoints();
        sendSuccess(sender, "teleport_point_create", "Saved teleport point: " + name);
        sendTeleportPoints(sender, owner.func_70005_c_());
    }

    /**
     * The point is re-recorded at the owner's current position, not only renamed. A blank new name
     * keeps the old name and just moves the point, and a new name matching another existing point
     * replaces that point.
     */
    private void updateTeleportPoint(Channel sender, String claimedPlayerName, String rawOldName, String rawNewName) {
        EntityPlayerMP owner = resolveTeleportOwner(sender, claimedPlayerName);
        if (owner == null) {
            sendError(sender, "No owned online player found for this device.");
            return;
        }

        String oldName = normalizeTeleportName(rawOldName);
        if (oldName == null) {
            sendError(sender, "Old teleport point name is required.");
            return;
        }

        String newName = normalizeTeleportName(rawNewName);
        if (newName == null) {
            newName = oldName;
        }

        Map<String, TeleportPoint> byName = teleportPointsByPlayer.computeIfAbsent(owner.func_70005_c_(), k -> new ConcurrentHashMap<>());
        if (!byName.containsKey(oldName)) {
            sendError(sender, "Teleport point not found: " + oldName);
            return;
        }

        byName.remove(oldName);
        byName.put(newName, fromPlayerPosition(owner, newName));
        saveTeleportPoints();
        sendSuccess(sender, "teleport_point_update", "Updated teleport point: " + newName);
        sendTeleportPoints(sender, owner.func_70005_c_());
    }

    /**
     * An unknown name, after normalisation, reports an error and leaves the file unwritten.
     */
    private void deleteTeleportPoint(Channel sender, String claimedPlayerName, String rawName) {
        EntityPlayerMP owner = resolveTeleportOwner(sender, claimedPlayerName);
        if (owner == null) {
            sendError(sender, "No owned online player found for this device.");
            return;
        }
        String name = normalizeTeleportName(rawName);
        if (name == null) {
            sendError(sender, "Teleport point name is required.");
            return;
        }

        Map<String, TeleportPoint> byName = teleportPointsByPlayer.computeIfAbsent(owner.func_70005_c_(), k -> new ConcurrentHashMap<>());
        TeleportPoint removed = byName.remove(name);
        if (removed == null) {
            sendError(sender, "Teleport point not found: " + name);
            return;
        }

        saveTeleportPoints();
        sendSuccess(sender, "teleport_point_delete", "Deleted teleport point: " + name);
        sendTeleportPoints(sender, owner.func_70005_c_());
    }

    /**
     * Points saved in another dimension are refused; the stored dimension is compared with the
     * owner's current field_71093_bK. Both position and facing come from the saved point.
     */
    private void goTeleportPoint(Channel sender, String claimedPlayerName, String rawName) {
        EntityPlayerMP owner = resolveTeleportOwner(sender, claimedPlayerName);
        if (owner == null) {
            sendError(sender, "No owned online player found for this device.");
            return;
        }
        String name = normalizeTeleportName(rawName);
        if (name == null) {
            sendError(sender, "Teleport point name is required.");
            return;
        }

        Map<String, TeleportPoint> byName = teleportPointsByPlayer.get(owner.func_70005_c_());
        if (byName == null || !byName.containsKey(name)) {
            sendError(sender, "Teleport point not found: " + name);
            return;
        }
        TeleportPoint p = byName.get(name);
        if (p.dimension != owner.field_71093_bK) {
            sendError(sender, "Cannot teleport across dimensions from web panel.");
            return;
        }
        owner.field_71135_a.func_147364_a(p.x, p.y, p.z, p.yaw, p.pitch);
        sendSuccess(sender, "teleport_point_go", "Teleported to: " + name);
    }

    /**
     * Captures dimension, position and facing at the moment the scheduled task runs, not when the
     * request arrived.
     */
    private TeleportPoint fromPlayerPosition(EntityPlayerMP owner, String name) {
        TeleportPoint point = new TeleportPoint();
        point.name = name;
        point.dimension = owner.field_71093_bK;
        point.x = owner.field_70165_t;
        point.y = owner.field_70163_u;
        point.z = owner.field_70161_v;
        point.yaw = owner.field_70177_z;
        point.pitch = owner.field_70125_A;
        return point;
    }

    /**
     * Trims the name, rejects a blank one and keeps at most the first 32 characters. A
     * 40-character name is cut to 32, so two names sharing those first 32 characters refer to the
     * same point.
     */
    private String normalizeTeleportName(String raw) {
        if (raw == null) {
            return null;
        }
        String name = raw.trim();
        if (name.isEmpty()) {
            return null;
        }
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        return name;
    }

    /**
     * Empty or null stacks become a fixed placeholder with count 0 and no durability or
     * enchantments fields. For other stacks, durability is max minus func_77952_i, floored at 0,
     * and appears only when func_77984_f holds. Enchantment names use at least level 1, even when
     * the stored level is 0 or missing.
     */
    private JsonObject serializeStack(net.minecraft.item.ItemStack stack) {
        JsonObject itemJson = new JsonObject();
        if (stack == null || stack.func_190926_b()) {
            itemJson.addProperty("item", "minecraft:air");
            itemJson.addProperty("display", "Empty");
            itemJson.addProperty("count", 0);
            return itemJson;
        }
        itemJson.addProperty("item", String.valueOf(stack.func_77973_b().getRegistryName()));
        itemJson.addProperty("display", stack.func_82833_r());
        itemJson.addProperty("count", stack.func_190916_E());
        if (stack.func_77984_f()) {
            int max = stack.func_77958_k();
            int remaining = Math.max(max - stack.func_77952_i(), 0);
            itemJson.addProperty("durability", remaining);
            itemJson.addProperty("durabilityMax", max);
        }
        Map<net.minecraft.enchantment.Enchantment, Integer> enchantMap = net.minecraft.enchantment.EnchantmentHelper.func_82781_a(stack);
        JsonArray enchants = new JsonArray();
        for (Map.Entry<net.minecraft.enchantment.Enchantment, Integer> entry : enchantMap.entrySet()) {
            net.minecraft.enchantment.Enchantment enchant = entry.getKey();
            if (enchant == null || enchant.getRegistryName() == null) {
                continue;
            }
            JsonObject e = new JsonObject();
            int level = entry.getValue() == null ? 0 : entry.getValue();
            e.addProperty("id", enchant.getRegistryName().toString());
            e.addProperty("name", enchant.func_77316_c(Math.max(level, 1)));
            e.addProperty("level", level);
            enchants.add(e);
        }
        itemJson.add("enchantments", enchants);
        return itemJson;
    }

    /**
     * Error and success replies both go through sendToChannel, so both are dropped silently for a
     * closed socket.
     */
    private void sendError(Channel sender, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "error");
        response.addProperty("message", message);
        sendToChannel(sender, response);
    }

    /**
     * Success replies use type command_result like processNearbyLiving, but carry a message field.
     */
    private void sendSuccess(Channel sender, String action, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("type", "command_result");
        response.addProperty("action", action);
        response.addProperty("message", message);
        sendToChannel(sender, response);
    }

    /**
     * The write is scheduled on the channel's own event loop, so callers on other threads never
     * write to the socket directly, and frames queued one after another go out in that order. A
     * null or inactive channel drops the payload without error.
     */
    private void sendToChannel(Channel channel, JsonObject payload) {
        if (channel == null || !channel.isActive()) {
            return;
        }
        channel.eventLoop().execute(() -> channel.writeAndFlush(new TextWebSocketFrame(payload.toString())));
    }

    /**
     * Gson-serialised record for one saved point. The field names become the JSON keys in
     * TELEPORTS_FILE, so renaming them would stop existing files from loading into those fields.
     */
    private static class TeleportPoint {
        String name;
        int dimension;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
    }
}
