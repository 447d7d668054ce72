/*
 * Ties one shared WebControlBridge to the Forge mod lifecycle. Pre-init puts the bridge on the
 * event bus, server start starts it with the server and the mod logger, and server stop stops it.
 * Two server commands registered at each start share that bridge and reach its state only through
 * its methods. "panicops" prints a QR page link, lists, kicks or removes trusted devices, and
 * lists or removes pending pair codes. "kide" removes one device by id. Tab completion for both
 * reads live device ids and pending codes from the bridge.
 */
package com.obvetix.PanicOps;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;

import org.apache.logging.log4j.Logger;

@Mod(modid = PanicOpsMod.MODID, name = PanicOpsMod.NAME, version = PanicOpsMod.VERSION)
public class PanicOpsMod {
    public static final String MODID = "panicops";
    public static final String NAME = "Panic Ops";
    public static final String VERSION = "1.0";

    /**
     * Set in preInit and handed to the bridge at server start, so preInit must have run before a
     * server starts, or start receives null.
     */
    private static Logger logger;
    /**
     * Static and final, so every server start and stop within one JVM reuses this same bridge
     * instance rather than creating a new one.
     */
    private static final WebControlBridge WEB_CONTROL_BRIDGE = new WebControlBridge();

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        logger = event.getModLog();
        // Registered before the bridge is started, so it can receive Forge events while the web
        // side is not yet running.
        MinecraftForge.EVENT_BUS.register(WEB_CONTROL_BRIDGE);
        logger.info("Panic Ops loaded. Web panel will start when a world/server starts.");
    }

    @Mod.EventHandler
    public void onServerStarting(FMLServerStartingEvent event) {
        // The bridge is started before the commands that query it are registered, and both
        // commands receive this same instance.
        WEB_CONTROL_BRIDGE.start(event.getServer(), logger);
        event.registerServerCommand(new PanicOpsCommand(WEB_CONTROL_BRIDGE));
        event.registerServerCommand(new KickImmediateDeviceCommand(WEB_CONTROL_BRIDGE));
    }

    @Mod.EventHandler
    public void onServerStopped(FMLServerStoppedEvent event) {
        // Runs only after the server has fully stopped, leaving the bridge ready to be started
        // again by the next server start.
        WEB_CONTROL_BRIDGE.stop();
    }

    /**
     * Routes on the first argument: exactly "qr" alone, or a "device"/"pending" category followed
     * by an action, with anything else answered by the usage line.
     */
    private static class PanicOpsCommand extends CommandBase {
        private final WebControlBridge webControlBridge;

        private PanicOpsCommand(WebControlBridge webControlBridge) {
            this.webControlBridge = webControlBridge;
        }

        @Override
        public String func_71517_b() {
            return "panicops";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            // The same text is sent back for every input that matches no branch, so it should list
            // all accepted forms.
            return "/panicops qr | /panicops device list|kick <deviceId>|remove <deviceId> | /panicops pending list|remove <code>";
        }

        @Override
        public int func_82362_a() {
            return 2;
        }

        @Override
        public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
            // Only a lone "qr" matches; "/panicops qr x" has two args, so category "qr" matches
            // neither branch below and gets the usage line.
            if (args.length == 1 && "qr".equalsIgnoreCase(args[0])) {
                // The URL is built from whatever sender.func_70005_c_() returns for the command
                // sender.
                String latestQrUrl = webControlBridge.buildLatestQrPageUrl(sender.func_70005_c_());
                sender.func_145747_a(new TextComponentTranslation("panicops.cmd.qr.url", latestQrUrl));

                TextComponentTranslation clickable = new TextComponentTranslation("panicops.cmd.qr.link");
                // The link text gets AQUA colour, a flag set to true, an OPEN_URL click event for
                // the same URL and a translated hover text.
                clickable.func_150255_a(new Style()
                        .func_150238_a(TextFormatting.AQUA)
                        .func_150228_d(true)
                        .func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, latestQrUrl))
                        .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                new TextComponentTranslation("panicops.cmd.qr.hover"))));
                sender.func_145747_a(clickable);
                return;
            }

            // Zero args, or one arg other than "qr", lands here; "/panicops device" prints usage
            // without reaching handleDeviceCommand.
            if (args.length < 2) {
                sender.func_145747_a(new TextComponentString(func_71518_a(sender)));
                return;
            }

            String category = args[0];
            String action = args[1];
            // Categories match case-insensitively; the action is passed on unchanged and compared
            // case-insensitively in the handlers.
            if ("device".equalsIgnoreCase(category)) {
                handleDeviceCommand(sender, action, args);
                return;
            }
            if ("pending".equalsIgnoreCase(category)) {
                handlePendingCommand(sender, action, args);
                return;
            }

            sender.func_145747_a(new TextComponentString(func_71518_a(sender)));
        }

        /**
         * Offers the top-level words at position one, the actions of a known category at position
         * two, and at position three live device ids or pending codes fetched from the bridge on
         * every call.
         */
        @Override
        public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
            if (args.length == 1) {
                return func_175762_a(args, Arrays.asList("qr", "device", "pending"));
            }
            if (args.length == 2) {
                if ("device".equalsIgnoreCase(args[0])) {
                    return func_175762_a(args, Arrays.asList("list", "kick", "remove"));
                }
                if ("pending".equalsIgnoreCase(args[0])) {
                    return func_175762_a(args, Arrays.asList("list", "remove"));
                }
                return super.func_184883_a(server, sender, args, targetPos);
            }
            if (args.length == 3 && "device".equalsIgnoreCase(args[0])
                    && ("kick".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1]))) {
                return func_175762_a(args, webControlBridge.listTrustedDeviceIds());
            }
            if (args.length == 3 && "pending".equalsIgnoreCase(args[0]) && "remove".equalsIgnoreCase(args[1])) {
                return func_175762_a(args, webControlBridge.listPendingPairCodes());
            }
            return super.func_184883_a(server, sender, args, targetPos);
        }

        /**
         * "list" needs no id; any other action needs a third arg, checked before the action is
         * known, so "/panicops device foo" gets missing_id, while "/panicops device foo x" gets
         * usage. Args past the third are ignored.
         */
        private void handleDeviceCommand(ICommandSender sender, String action, String[] args) {
            if ("list".equalsIgnoreCase(action)) {
                List<String> devices = webControlBridge.listTrustedDevices();
                // The header carries the device count, and each entry reuses the item key that the
                // pending list also uses.
                sender.func_145747_a(new TextComponentTranslation("panicops.cmd.device.list.header", devices.size()));
                for (String line : devices) {
                    sender.func_145747_a(new TextComponentTranslation("panicops.cmd.list.item", line));
                }
                return;
            }

            if (args.length < 3) {
                sender.func_145747_a(new TextComponentTranslation("panicops.cmd.device.missing_id"));
                return;
            }
            String deviceId = args[2];
            if ("kick".equalsIgnoreCase(action)) {
                // Kick and remove differ only in this boolean (false here, true for remove) and in
                // the reply key; the id is passed untrimmed.
                boolean kicked = webControlBridge.kickDevice(deviceId, false);
                sender.func_145747_a(new TextComponentTranslation(
                        kicked ? "panicops.cmd.device.kicked" : "panicops.cmd.device.not_found",
                        deviceId));
                return;
            }
            if ("remove".equalsIgnoreCase(action)) {
                boolean removed = webControlBridge.kickDevice(deviceId, true);
                sender.func_145747_a(new TextComponentTranslation(
                        removed ? "panicops.cmd.device.removed" : "panicops.cmd.device.not_found",
                        deviceId));
                return;
            }
            sender.func_145747_a(new TextComponentString(func_71518_a(sender)));
        }

        /**
         * Anything other than "list", or "remove" with an actual code, gets the remove_usage
         * message, so "/panicops pending foo" and a bare "/panicops pending remove" both get it.
         */
        private void handlePendingCommand(ICommandSender sender, String action, String[] args) {
            if ("list".equalsIgnoreCase(action)) {
                List<String> pending = webControlBridge.listPendingPairs();
                sender.func_145747_a(new TextComponentTranslation("panicops.cmd.pending.list.header", pending.size()));
                for (String line : pending) {
                    sender.func_145747_a(new TextComponentTranslation("panicops.cmd.list.item", line));
                }
                return;
            }

            if ("remove".equalsIgnoreCase(action) && args.length >= 3) {
                String code = args[2];
                boolean removed = webControlBridge.removePendingPair(code);
                sender.func_145747_a(new TextComponentTranslation(
                        removed ? "panicops.cmd.pending.removed" : "panicops.cmd.pending.not_found",
                        code));
                return;
            }

            sender.func_145747_a(new TextComponentTranslation("panicops.cmd.pending.remove_usage"));
        }
    }

    /**
     * Does the same bridge call as "/panicops device remove", but trims the id first and ignores
     * any arguments after it.
     */
    private static class KickImmediateDeviceCommand extends CommandBase {
        private final WebControlBridge webControlBridge;

        private KickImmediateDeviceCommand(WebControlBridge webControlBridge) {
            this.webControlBridge = webControlBridge;
        }

        @Override
        public String func_71517_b() {
            return "kide";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/kide <deviceId>";
        }

        @Override
        public int func_82362_a() {
            return 2;
        }

        @Override
        public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
            // A missing, null or whitespace-only id prints usage; "/kide   " gives one blank arg
            // that trims to empty.
            if (args.length < 1 || args[0] == null || args[0].trim().isEmpty()) {
                sender.func_145747_a(new TextComponentString(func_71518_a(sender)));
                return;
            }

            String deviceId = args[0].trim();
            boolean removed = webControlBridge.kickDevice(deviceId, true);
            if (removed) {
                sender.func_145747_a(new TextComponentTranslation("panicops.cmd.kide.success", deviceId));
            } else {
                sender.func_145747_a(new TextComponentTranslation("panicops.cmd.kide.not_found", deviceId));
            }
        }

        @Override
        public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
            if (args.length == 1) {
                // Only the first argument is completed, using trusted device ids fetched from the
                // bridge on every call.
                return func_175762_a(args, webControlBridge.listTrustedDeviceIds());
            }
            return super.func_184883_a(server, sender, args, targetPos);
        }
    }
}
