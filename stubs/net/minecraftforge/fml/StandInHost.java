/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: the host program. It
 * loads Panic Ops as Forge would, logs the players in, gives the first one mobs nearby and worn
 * gear, ticks 20 times a second and runs console lines as server commands until "stop". */
package net.minecraftforge.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.obvetix.PanicOps.PanicOpsMod;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Loads the mod's English language pairs into the translation table, runs pre-init and server
 * start, and logs each named player in at one fixed point. It then puts a zombie, a wolf and a
 * plain living entity near the first player and gives them worn boots, helmet and sword. main
 * ticks the server on its own thread and passes each non-blank console line to the server as a
 * command until "stop" or end of input.
 */
public class StandInHost {
    public final MinecraftServer server = new MinecraftServer();
    public final PanicOpsMod mod = new PanicOpsMod();

    public StandInHost(String... playerNames) throws IOException {
        String modId = PanicOpsMod.class.getAnnotation(Mod.class).modid();
        Properties lang = new Properties();
        try (InputStream in = StandInHost.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.lang")) {
            lang.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        lang.forEach((key, value) -> TextComponentTranslation.TRANSLATIONS.put((String) key, (String) value));

        mod.preInit(new FMLPreInitializationEvent(modId));
        mod.onServerStarting(new FMLServerStartingEvent(server));
        for (String name : playerNames) {
            login(name);
        }

        EntityPlayerMP first = server.func_184103_al().func_181057_v().get(0);
        World world = first.field_70170_p;
        world.spawn(new Zombie(), first.field_70165_t + 6, first.field_70163_u, first.field_70161_v + 3);
        world.spawn(new EntityWolf(), first.field_70165_t - 4, first.field_70163_u, first.field_70161_v + 8);
        world.spawn(new EntityLivingBase(), first.field_70165_t + 10, first.field_70163_u, first.field_70161_v - 12);
        first.field_71071_by.field_70460_b.set(0, worn("minecraft:iron_boots", "Iron Boots", 195, 80));
        first.field_71071_by.field_70460_b.set(3, worn("minecraft:iron_helmet", "Iron Helmet", 165, 40));
        first.mainHand = worn("minecraft:diamond_sword", "Diamond Sword", 1561, 700);
    }

    /** A stack of one damageable item with that much damage taken. */
    public static ItemStack worn(String id, String name, int maxDamage, int damage) {
        ItemStack stack = new ItemStack(new Item(id, name, maxDamage), 1);
        stack.func_77964_b(damage);
        return stack;
    }

    public EntityPlayerMP login(String name) {
        EntityPlayerMP player = server.field_71305_c[0].spawn(new EntityPlayerMP(name), 20.5, 70, -30.5);
        server.func_184103_al().func_181057_v().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Ticks the server 20 times a second on a thread of its own. */
    public ScheduledExecutorService startTicking() {
        ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes 50 ms after start; if a tick overruns, the next one starts late
        // instead of running alongside it.
        loop.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        return loop;
    }

    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        StandInHost host = new StandInHost(args.length == 0 ? new String[]{"Steve"} : args);
        ScheduledExecutorService loop = host.startTicking();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !"stop".equals(line.trim()); line = console.readLine()) {
            String command = line;
            if (!command.trim().isEmpty()) {
                host.server.func_152344_a(() -> host.server.runCommand(host.server, command));
            }
        }
        // Queued after the commands typed so far, so that they still run before the loop ends.
        host.server.func_152344_a(loop::shutdown);
        loop.awaitTermination(5, TimeUnit.SECONDS);
        host.mod.onServerStopped(new FMLServerStoppedEvent());
    }

    /** A hostile mob. */
    public static class Zombie extends EntityLivingBase implements IMob {
    }
}
