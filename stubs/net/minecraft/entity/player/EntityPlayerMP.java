/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a player on the server, with food, armour, game mode, dimension and the chat it
 * has been sent. */
package net.minecraft.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentBase;
import net.minecraft.world.GameType;

public class EntityPlayerMP extends EntityLivingBase implements ICommandSender {
    public final List<TextComponentBase> chat = new CopyOnWriteArrayList<>();
    public final Inventory field_71071_by = new Inventory();
    public final Connection field_71135_a = new Connection();
    public int field_71093_bK;
    public GameType gameType = GameType.SURVIVAL;
    private final FoodStats foodStats = new FoodStats();
    private final String name;

    public EntityPlayerMP(String name) {
        this.name = name;
    }

    @Override
    public String func_70005_c_() {
        return name;
    }

    /**
     * Only stores the message in chat and prints it; Minecraft sends it to the player's client.
     */
    @Override
    public void func_145747_a(TextComponentBase message) {
        chat.add(message);
        System.out.println("[to " + name + "] " + message.getText());
    }

    public FoodStats func_71024_bL() {
        return foodStats;
    }

    public void func_71033_a(GameType mode) {
        gameType = mode;
    }

    public static class FoodStats {
        private int level = 20;
        private float saturation = 5.0F;

        public int func_75116_a() {
            return level;
        }

        public void func_75114_a(int newLevel) {
            level = newLevel;
        }

        public float func_75115_e() {
            return saturation;
        }

        public void func_75119_b(float newSaturation) {
            saturation = newSaturation;
        }
    }

    /** Armour slots: boots, leggings, chestplate, helmet. */
    public static class Inventory {
        public final List<ItemStack> field_70460_b = new ArrayList<>(Collections.nCopies(4, ItemStack.field_190927_a));
    }

    public class Connection {
        /**
         * Only sets the fields; Minecraft also sends the new position to the client.
         */
        public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
            field_70165_t = x;
            field_70163_u = y;
            field_70161_v = z;
            field_70177_z = yaw;
            field_70125_A = pitch;
        }
    }
}
