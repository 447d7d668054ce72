/*
 * Handles each aggregated HTTP request on a panel connection: WebSocket requests to /ws are
 * authenticated and passed down the pipeline, while GET requests are routed to pairing,
 * kicked-device, QR and index pages. Pairing runs through consumePair, which spends a one-time
 * code from the bridge's pending map, then registers a new trusted device in the bridge's id and
 * token maps and saves them. The QR page mints those codes for a player whose key matches, and the
 * /ws check later accepts the resulting device cookies or token. Every response written here
 * closes the connection afterwards.
 */
package com.obvetix.PanicOps;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class HttpAndWsRouter extends SimpleChannelInboundHandler<FullHttpRequest> {
    /**
     * Shared state for all connections: each channel gets its own router, but every router reads
     * and mutates the same bridge maps and saves through it.
     */
    private final WebControlBridge bridge;

    HttpAndWsRouter(WebControlBridge bridge) {
        this.bridge = bridge;
    }

    private void writePlainResponse(ChannelHandlerContext ctx, HttpResponseStatus status, String text) {
        // A null text becomes an empty body, so Content-Length is then 0.
        byte[] data = (text == null ? "" : text).getBytes(CharsetUtil.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(data));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, data.length);
        response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
        // The CLOSE listener ends the connection once the write completes, so there is no
        // keep-alive and each request needs a new connection.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        String path = decoder.path();
        // Language is resolved once up front for every route, even /ws where it goes unused.
        String lang = resolveLang(request, decoder.parameters());

        // /ws is checked before the method test, so authorization runs for any method and the
        // downstream handshake handler decides whether the request is a valid upgrade.
        if ("/ws".equals(path)) {
            AuthDecision decision = authorizeWebSocket(request, decoder.parameters());
            if (!decision.authorized) {
                writePlainResponse(ctx, HttpResponseStatus.UNAUTHORIZED, "Unauthorized: " + decision.failureReason);
                return;
            }
            // Storing the device on channel attributes lets later WebSocket handling on this
            // channel know which device is connected.
            ctx.channel().attr(WebControlBridge.DEVICE_ID_ATTR).set(decision.deviceId);
            ctx.channel().attr(WebControlBridge.DEVICE_NAME_ATTR).set(decision.deviceName);
            // Dropping the query string (which may carry the token) leaves the exact path /ws, the
            // path the WebSocket protocol handler further down the pipeline was registered for.
            request.setUri("/ws");
            // SimpleChannelInboundHandler releases the message after channelRead0 returns, so
            // retain keeps its buffer valid for the next handler.
            ctx.fireChannelRead(request.retain());
            return;
        }

        // All remaining routes are GET-only; a POST to /pair, for example, gets 405.
        if (request.method() != HttpMethod.GET) {
            writePlainResponse(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, "Method Not Allowed");
            return;
        }

        if ("/pair/api".equals(path)) {
            handlePairApiRequest(ctx, decoder.parameters(), lang);
            return;
        }

        if ("/pair".equals(path)) {
            handlePairRequest(ctx, decoder.parameters(), lang);
            return;
        }
        if ("/device/kicked".equals(path)) {
            writeHtmlResponse(ctx, HtmlTemplates.buildKickedHtml(lang), lang);
            return;
        }
        if ("/qr/latest".equals(path)) {
            handleLatestQrRequest(ctx, decoder.parameters(), lang);
            return;
        }

        // Any unmatched path, including "/", falls through to the index page with status 200.
        writeHtmlResponse(ctx, HtmlTemplates.buildIndexHtml(lang), lang);
    }

    /**
     * Precedence is query parameter, then language cookie, then the first Accept-Language entry,
     * then the default; for "de-DE,en;q=0.8" with no lang parameter or cookie, "de-DE" is passed
     * to normalizeLang.
     */
    private String resolveLang(FullHttpRequest request, Map<String, List<String>> params) {
        String q = firstParam(params, "lang");
        if (q != null && !q.trim().isEmpty()) return WebUtils.normalizeLang(q);

        String ck = parseCookie(request, WebControlBridge.LANG_COOKIE);
        if (ck != null && !ck.trim().isEmpty()) return WebUtils.normalizeLang(ck);

        String al = request.headers().get(HttpHeaderNames.ACCEPT_LANGUAGE);
        if (al != null && !al.trim().isEmpty()) {
            return WebUtils.normalizeLang(al.split(",")[0]);
        }
        return WebUtils.DEFAULT_LANG;
    }

    /**
     * Returns null for a missing, unknown or expired code; otherwise creates, stores and saves a
     * new device and returns it with its token.
     */
    private PairResult consumePair(Map<String, List<String>> params) {
        String code = firstParam(params, "code");
        if (code == null || code.trim().isEmpty()) return null;
        // Removing before the expiry check makes every code single-use, and an expired code is
        // discarded too; the input is trimmed and uppercased, so " ab12" looks up "AB12".
        PendingPairRecord pending = bridge.pendingPairsByCode.remove(code.trim().toUpperCase());
        // The test is strictly less-than, so a code is still accepted at exactly its expiresAt
        // millisecond.
        if (pending == null || pending.expiresAt < System.currentTimeMillis()) return null;

        String deviceName = WebUtils.sanitizeDeviceName(firstParam(params, "name"));
        // A dash-free UUID is 32 hex characters; the id keeps the first 16, while the token below
        // keeps all 32.
        String deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String deviceToken = UUID.randomUUID().toString().replace("-", "");

        DeviceRecord record = new DeviceRecord();
        record.deviceId = deviceId;
        record.deviceName = deviceName;
        record.token = deviceToken;
        record.pairedAt = System.currentTimeMillis();
        record.ownerPlayer = pending.playerName;
        // Any kick entry under this new id is cleared before the record goes live.
        bridge.kickedDeviceIds.remove(deviceId);
        bridge.trustedDevicesById.put(deviceId, record);
        // The token-to-id index is what lets /ws accept a bare token query parameter, so it must
        // be filled along with the id map before saving.
        bridge.trustedDeviceByToken.put(deviceToken, deviceId);
        bridge.saveTrustedDevices();

        return new PairResult(record, deviceToken);
    }

    /**
     * The JSON flavour of pairing returns 400 with ok=false on failure; on success the body
     * carries the token and the device cookies are set as well.
     */
    private void handlePairApiRequest(ChannelHandlerContext ctx, Map<String, List<String>> params, String lang) {
        PairResult pr = consumePair(params);
        JsonObject body = new JsonObject();
        if (pr == null) {
            body.addProperty("ok", false);
            body.addProperty("message", "pair code expired or invalid");
            writeJsonResponse(ctx, HttpResponseStatus.BAD_REQUEST, body, lang, null);
            return;
        }
        body.addProperty("ok", true);
        body.addProperty("deviceId", pr.record.deviceId);
        body.addProperty("deviceName", pr.record.deviceName);
        body.addProperty("token", pr.token);
        writeJsonResponse(ctx, HttpResponseStatus.OK, body, lang, pr);
    }

    /**
     * The browser flavour of pairing: failure gets a plain 400, success an HTML page plus device,
     * token and language cookies.
     */
    private void handlePairRequest(ChannelHandlerContext ctx, Map<String, List<String>> params, String lang) {
        PairResult pr = consumePair(params);
        if (pr == null) {
            writePlainResponse(ctx, HttpResponseStatus.BAD_REQUEST, "Pair code expired or invalid");
            return;
        }
        String html = HtmlTemplates.buildPairSuccessHtml(lang, pr.record.deviceName, pr.token);
        byte[] data = html.getBytes(CharsetUtil.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(data));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=UTF-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, data.length);
        response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
        // Max-Age 2592000 seconds is 30 days (30 × 24 × 3600); the same lifetime is used for every
        // cookie this router sets.
        response.headers().add(HttpHeaderNames.SET_COOKIE,
                WebControlBridge.DEVICE_COOKIE + "=" + pr.record.deviceId + "; Path=/; Max-Age=2592000; SameSite=Lax");
        response.headers().add(HttpHeaderNames.SET_COOKIE,
                WebControlBridge.TOKEN_COOKIE + "=" + pr.token + "; Path=/; Max-Age=2592000; SameSite=Lax");
        response.headers().add(HttpHeaderNames.SET_COOKIE,
                WebControlBridge.LANG_COOKIE + "=" + lang + "; Path=/; Max-Age=2592000; SameSite=Lax");
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Serves a page with a fresh pair code and its QR image, but only to a caller whose key
     * matches the stored key for that player.
     */
    private void handleLatestQrRequest(ChannelHandlerContext ctx, Map<String, List<String>> params, String lang) {
        String playerName = firstParam(params, "player");
        if (playerName == null || playerName.trim().isEmpty()) {
            // A missing or blank player name falls back to the literal "player", whose key is then
            // looked up.
            playerName = "player";
        }
        // With no key stored for the player, tokenMatches sees null and the request gets 401.
        if (!tokenMatches(bridge.qrKeysByPlayer.get(playerName), firstParam(params, "key"))) {
            writePlainResponse(ctx, HttpResponseStatus.UNAUTHORIZED, "Unauthorized: missing valid key");
            return;
        }
        // Each authorized page load creates a new pending code, so reloading the page issues
        // another code.
        String code = bridge.createPendingPairCode(playerName);
        String baseUrl = bridge.buildBaseUrl();

        String pairUrl = baseUrl + "/pair?code=" + WebUtils.urlEncode(code) + "&lang=" + WebUtils.urlEncode(lang);
        // The whole pair URL is encoded into the text parameter, so its own "&lang=" stays inside
        // the QR content and is not read as a parameter of the image URL.
        String qrImageUrl = "https://quickchart.io/qr?size=320&text=" + WebUtils.urlEncode(pairUrl);

        writeHtmlResponse(ctx, HtmlTemplates.buildLatestQrHtml(lang, playerName, code, pairUrl, qrImageUrl), lang);
    }

    /**
     * Always status 200; it also sets the language cookie so the next request without a lang
     * parameter keeps the same language.
     */
    private void writeHtmlResponse(ChannelHandlerContext ctx, String html, String lang) {
        byte[] data = html.getBytes(CharsetUtil.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(data));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=UTF-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, data.length);
        response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
        response.headers().add(HttpHeaderNames.SET_COOKIE,
                WebControlBridge.LANG_COOKIE + "=" + lang + "; Path=/; Max-Age=2592000; SameSite=Lax");
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * The device and token cookies are added only when a pair result is given, i.e. on a
     * successful JSON pairing.
     */
    private void writeJsonResponse(ChannelHandlerContext ctx, HttpResponseStatus status, JsonObject body, String lang, PairResult pr) {
        byte[] data = body.toString().getBytes(CharsetUtil.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(data));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, data.length);
        response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
        response.headers().add(HttpHeaderNames.SET_COOKIE,
                WebControlBridge.LANG_COOKIE + "=" + lang + "; Path=/; Max-Age=2592000; SameSite=Lax");
        if (pr != null) {
            response.headers().add(HttpHeaderNames.SET_COOKIE,
                    WebControlBridge.DEVICE_COOKIE + "=" + pr.record.deviceId + "; Path=/; Max-Age=2592000; SameSite=Lax");
            response.headers().add(HttpHeaderNames.SET_COOKIE,
                    WebControlBridge.TOKEN_COOKIE + "=" + pr.token + "; Path=/; Max-Age=2592000; SameSite=Lax");
        }
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Cookie credentials are tried first, then the token query parameter as a device token, then
     * as the master token; only the first success counts.
     */
    private AuthDecision authorizeWebSocket(FullHttpRequest request, Map<String, List<String>> params) {
        AuthDecision decision = new AuthDecision();
        String token = firstParam(params, "token");
        String cookieDeviceId = parseCookie(request, WebControlBridge.DEVICE_COOKIE);
        String cookieToken = parseCookie(request, WebControlBridge.TOKEN_COOKIE);

        if (cookieDeviceId != null && cookieToken != null) {
            DeviceRecord trustedByCookie = bridge.trustedDevicesById.get(cookieDeviceId);
            if (trustedByCookie != null && tokenMatches(trustedByCookie.token, cookieToken)) {
                // A kicked device presenting valid cookies is refused at once, without trying a
                // query token.
                if (bridge.kickedDeviceIds.contains(cookieDeviceId)) {
                    decision.authorized = false;
                    decision.failureReason = "device kicked";
                    return decision;
                }
                decision.authorized = true;
                decision.deviceId = trustedByCookie.deviceId;
                decision.deviceName = trustedByCookie.deviceName;
                return decision;
            }
        }

        // Reached when there are no cookies or they do not match a stored device; a token whose
        // device is kicked falls through to the master-token comparison.
        if (token != null) {
            String trustedDeviceId = bridge.trustedDeviceByToken.get(token);
            if (trustedDeviceId != null) {
                DeviceRecord trustedByToken = bridge.trustedDevicesById.get(trustedDeviceId);
                if (trustedByToken != null && !bridge.kickedDeviceIds.contains(trustedByToken.deviceId)) {
                    decision.authorized = true;
                    decision.deviceId = trustedByToken.deviceId;
                    decision.deviceName = trustedByToken.deviceName;
                    return decision;
                }
            }
            if (token.equals(bridge.masterToken)) {
                decision.authorized = true;
                // Each master-token connection gets a fresh id of "master-" plus 8 hex characters,
                // so two such connections never share an id.
                decision.deviceId = "master-" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
                decision.deviceName = "MasterToken";
                return decision;
            }
        }

        decision.authorized = false;
        decision.failureReason = "missing valid cookie/token";
        return decision;
    }

    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual; null on either side is never a match,
     * so an unset expected value always rejects.
     */
    private static boolean tokenMatches(String expected, String provided) {
        if (expected == null || provided == null) return false;
        return MessageDigest.isEqual(expected.getBytes(CharsetUtil.UTF_8), provided.getBytes(CharsetUtil.UTF_8));
    }

    /**
     * Only the first value of a repeated parameter is used: for "?lang=en&lang=fr" it returns
     * "en"; a missing or empty list gives null.
     */
    private static String firstParam(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        if (values == null || values.isEmpty()) return null;
        return values.get(0);
    }

    /**
     * Splits the Cookie header on ";" and returns the first cookie whose trimmed name equals the
     * key, or null when the header is absent or blank.
     */
    private static String parseCookie(FullHttpRequest request, String key) {
        String cookieHeader = request.headers().get(HttpHeaderNames.COOKIE);
        if (cookieHeader == null || cookieHeader.trim().isEmpty()) return null;
        String[] cookies = cookieHeader.split(";");
        for (String cookie : cookies) {
            // The limit of 2 splits on the first "=" only, so a value containing "=" survives:
            // "t=x=y" yields "x=y"; a part without "=" is skipped.
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2 && key.equals(kv[0].trim())) {
                return kv[1].trim();
            }
        }
        return null;
    }
}
