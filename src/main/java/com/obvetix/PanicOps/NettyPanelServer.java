/*
 * Runs the panel's Netty server: each accepted connection gets a pipeline that decodes HTTP,
 * aggregates whole requests, routes and authorizes them, upgrades /ws to WebSocket and hands
 * frames to a frame handler. Every connection's handlers share one bridge and one channel group of
 * WebSocket channels, which broadcast and hasActiveWs read. start and stop are synchronized; stop
 * clears the fields, so start can run again afterwards.
 */
package com.obvetix.PanicOps;

import com.google.gson.JsonObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.apache.logging.log4j.Logger;

class NettyPanelServer {
    /**
     * The aggregator refuses requests whose body exceeds 65536 bytes (64 × 1024).
     */
    private static final int MAX_HTTP_CONTENT_LENGTH = 64 * 1024;

    private final String host;
    private final int port;
    private final WebControlBridge bridge;
    private final Logger logger;
    /**
     * Shared with every frame handler; DefaultChannelGroup drops channels once they close, so its
     * contents reflect live connections.
     */
    private final ChannelGroup wsChannels = new DefaultChannelGroup("panicops-ws", GlobalEventExecutor.INSTANCE);

    private volatile EventLoopGroup bossGroup;
    private volatile EventLoopGroup workerGroup;
    private volatile Channel serverChannel;

    NettyPanelServer(String host, int port, WebControlBridge bridge, Logger logger) {
        this.host = host;
        this.port = port;
        this.bridge = bridge;
        this.logger = logger;
    }

    /**
     * Does nothing while a bound channel is still active; otherwise builds new event loop groups
     * and binds, blocking until the bind finishes.
     */
    synchronized void start() throws Exception {
        if (serverChannel != null && serverChannel.isActive()) {
            logger.warn("Panic Ops panel server already running at {}:{}", host, port);
            return;
        }

        // One boss thread accepts connections; the worker group with Netty's default thread count
        // handles their I/O.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Order matters: the router must come before the WebSocket protocol
                            // handler so /ws requests are authorized and their URI trimmed before
                            // the handshake.
                            ch.pipeline()
                                    .addLast(new HttpServerCodec())
                                    .addLast(new HttpObjectAggregator(MAX_HTTP_CONTENT_LENGTH))
                                    .addLast(new HttpAndWsRouter(bridge))
                                    .addLast(new WebSocketServerProtocolHandler("/ws", null, true))
                                    .addLast(new WsFrameHandler(bridge, wsChannels, logger));
                        }
                    });

            serverChannel = bootstrap.bind(host, port).sync().channel();
        } catch (Exception ex) {
            // On a bind failure, stop releases the groups just created before the exception is
            // rethrown.
            stop();
            throw ex;
        }
    }

    /**
     * Closes WebSocket clients first, then the listening channel, then the worker and boss groups;
     * each field is nulled so a repeated stop does nothing and a later start rebuilds everything.
     */
    synchronized void stop() {
        wsChannels.close();
        Channel activeServer = serverChannel;
        serverChannel = null;
        if (activeServer != null) {
            activeServer.close();
        }
        EventLoopGroup workers = workerGroup;
        workerGroup = null;
        if (workers != null) {
            // shutdownGracefully returns at once; stop does not wait for the threads to end.
            workers.shutdownGracefully();
        }
        EventLoopGroup boss = bossGroup;
        bossGroup = null;
        if (boss != null) {
            boss.shutdownGracefully();
        }
    }

    /**
     * True while at least one WebSocket channel is in the group.
     */
    boolean hasActiveWs() {
        return !wsChannels.isEmpty();
    }

    /**
     * A null payload or an empty group sends nothing; otherwise one text frame with the payload's
     * JSON goes to every channel in the group.
     */
    void broadcast(JsonObject payload) {
        if (payload == null || wsChannels.isEmpty()) return;
        wsChannels.writeAndFlush(new TextWebSocketFrame(payload.toString()));
    }
}
