/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: the server: its worlds, players, commands and the tasks that run on its next tick. */
package net.minecraft.server;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentBase;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public class MinecraftServer implements ICommandSender {
    public final World[] field_71305_c = {new World()};
    public final Map<String, CommandBase> commands = new ConcurrentHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public PlayerList func_184103_al() {
        return playerList;
    }

    /**
     * Always queues the task for the next tick and returns nothing; Minecraft runs it at once when
     * called on the server thread and returns a future.
     */
    public void func_152344_a(Runnable task) {
        tasks.add(task);
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public void func_145747_a(TextComponentBase message) {
        System.out.println(message.getText());
    }

    /** One tick: the scheduled tasks, then the tick event's two phases. */
    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Runs a typed command line, with or without its leading slash. */
    public void runCommand(ICommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        CommandBase command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.func_145747_a(new TextComponentString("Unknown command: " + words[0]));
            return;
        }
        command.func_184881_a(this, sender, Arrays.copyOfRange(words, 1, words.length));
    }

    public static class PlayerList {
        private final List<EntityPlayerMP> players = new CopyOnWriteArrayList<>();

        public List<EntityPlayerMP> func_181057_v() {
            return players;
        }

        public EntityPlayerMP func_152612_a(String name) {
            for (EntityPlayerMP player : players) {
                if (player.func_70005_c_().equalsIgnoreCase(name)) {
                    return player;
                }
            }
            return null;
        }
    }
}
