/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a stack of items with its damage and enchantments. */
package net.minecraft.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.enchantment.Enchantment;

public class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack(null, 0);

    /**
     * Enchantments sit in a plain map here; Minecraft keeps them in the stack's NBT tag.
     */
    public Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private final Item item;
    private final int count;
    private int damage;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean func_190926_b() {
        return item == null || count <= 0;
    }

    public boolean func_77984_f() {
        return !func_190926_b() && item.maxDamage > 0;
    }

    public int func_77952_i() {
        return damage;
    }

    public void func_77964_b(int newDamage) {
        damage = Math.max(0, newDamage);
    }

    public int func_77958_k() {
        return item == null ? 0 : item.maxDamage;
    }

    public Item func_77973_b() {
        return item;
    }

    public String func_82833_r() {
        return item == null ? "Air" : item.displayName;
    }

    public int func_190916_E() {
        return func_190926_b() ? 0 : count;
    }
}
