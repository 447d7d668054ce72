/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a living entity with its place, health, effects and held items. */
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

public class EntityLivingBase {
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public float field_70177_z;
    public float field_70125_A;
    public World field_70170_p;
    public ItemStack mainHand = ItemStack.field_190927_a;
    public ItemStack offHand = ItemStack.field_190927_a;
    private final UUID uuid = UUID.randomUUID();
    private final Map<Potion, PotionEffect> effects = new ConcurrentHashMap<>();
    private float health = 20.0F;
    private boolean removed;

    public boolean func_70089_S() {
        return !removed && health > 0.0F;
    }

    /**
     * Removes the entity from its world's list at once; in Minecraft this only marks it dead, and
     * the world drops it on a later update.
     */
    public void func_70106_y() {
        removed = true;
        field_70170_p.entities.remove(this);
    }

    public boolean func_70097_a(DamageSource source, float amount) {
        if (!func_70089_S()) {
            return false;
        }
        func_70606_j(health - amount);
        return true;
    }

    public float func_110143_aJ() {
        return health;
    }

    public void func_70606_j(float newHealth) {
        health = Math.max(0.0F, Math.min(newHealth, func_110138_aP()));
    }

    /**
     * Fixed at 20 here; Minecraft reads the max-health attribute.
     */
    public float func_110138_aP() {
        return 20.0F;
    }

    public Collection<PotionEffect> func_70651_bq() {
        return new ArrayList<>(effects.values());
    }

    public void func_70690_d(PotionEffect effect) {
        effects.put(effect.func_188419_a(), effect);
    }

    public void func_184589_d(Potion potion) {
        effects.remove(potion);
    }

    public ItemStack func_184614_ca() {
        return mainHand;
    }

    public ItemStack func_184592_cb() {
        return offHand;
    }

    public UUID func_110124_au() {
        return uuid;
    }

    public World func_130014_f_() {
        return field_70170_p;
    }
}
