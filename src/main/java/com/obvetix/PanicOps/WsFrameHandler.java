/*
 * Handles frames on one websocket channel of the bridge. When the server handshake completes, it
 * adds the channel to the shared group, maps the device id read from the channel attributes to the
 * channel, tells the bridge the device connected, and sends an auth_ok message. Text frames are
 * read as JSON objects: "command" goes to bridge.handleCommand, "ping" gets a JSON pong, and
 * anything else gets a JSON error. Protocol pings get pong frames and close frames close the
 * channel. The device attributes are only read here and never set.
 */
package com.obvetix.PanicOps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import org.apache.logging.log4j.Logger;

class WsFrameHandler extends SimpleChannelInboundHandler<Object> {
    private final WebControlBridge bridge;
    private final ChannelGroup wsChannels;
    private final Logger logger;

    WsFrameHandler(WebControlBridge bridge, ChannelGroup wsChannels, Logger logger) {
        this.bridge = bridge;
        this.wsChannels = wsChannels;
        this.logger = logger;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // An identity check against the enum constant; every other event only goes on to the
        // superclass below.
        if (evt == WebSocketServerProtocolHandler.ServerHandshakeStateEvent.HANDSHAKE_COMPLETE) {
            wsChannels.add(ctx.channel());
            String deviceId = ctx.channel().attr(WebControlBridge.DEVICE_ID_ATTR).get();
            String deviceName = ctx.channel().attr(WebControlBridge.DEVICE_NAME_ATTR).get();
            // With no id attribute, the channel is still added to the group and onDeviceConnected
            // still runs, with null.
            if (deviceId != null) {
                bridge.channelsByDeviceId.put(deviceId, ctx.channel());
            }
            bridge.onDeviceConnected(deviceId, deviceName);
            JsonObject authOk = new JsonObject();
            authOk.addProperty("type", "auth_ok");
            // The "Unknown" fallback applies only to this reply; the bridge was given the raw
            // null.
            authOk.addProperty("deviceName", deviceName == null ? "Unknown" : deviceName);
            ctx.channel().writeAndFlush(new TextWebSocketFrame(authOk.toString()));
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Runs when the handler leaves the pipeline, so the id mapping is dropped whenever this
        // channel goes away, unless the id is already mapped to a newer channel of the device.
        String deviceId = ctx.channel().attr(WebControlBridge.DEVICE_ID_ATTR).get();
        if (deviceId != null) {
            bridge.channelsByDeviceId.remove(deviceId, ctx.channel());
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof TextWebSocketFrame) {
            handleTextFrame(ctx, (TextWebSocketFrame) msg);
            return;
        }
        if (msg instanceof PingWebSocketFrame) {
            // retain is needed because SimpleChannelInboundHandler releases the incoming frame
            // when channelRead0 returns, and the pong reuses that same payload buffer.
            ctx.channel().writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            return;
        }
        // Other frame types, such as binary or pong frames, are dropped without a reply.
        if (msg instanceof CloseWebSocketFrame) {
            ctx.channel().close();
        }
    }

    private void handleTextFrame(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
        try {
            // A non-object body or a non-primitive "type" throws here; a missing "type" becomes
            // "", so the reply reads "Unsupported message type: " with nothing after it.
            JsonObject json = new JsonParser().parse(frame.text()).getAsJsonObject();
            String type = json.has("type") ? json.get("type").getAsString() : "";
            if ("command".equals(type)) {
                bridge.handleCommand(ctx.channel(), json);
                return;
            }
            if ("ping".equals(type)) {
                JsonObject pong = new JsonObject();
                pong.addProperty("type", "pong");
                ctx.channel().writeAndFlush(new TextWebSocketFrame(pong.toString()));
                return;
            }
            JsonObject error = new JsonObject();
            error.addProperty("type", "error");
            error.addProperty("message", "Unsupported message type: " + type);
            ctx.channel().writeAndFlush(new TextWebSocketFrame(error.toString()));
        } catch (Exception ex) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "error");
            error.addProperty("message", "Invalid JSON payload");
            ctx.channel().writeAndFlush(new TextWebSocketFrame(error.toString()));
            // The parse failure is logged only at debug level; the client receives just the
            // generic message above.
            logger.debug("Bad websocket payload", ex);
        }
    }
}
