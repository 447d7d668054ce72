/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: enchantments and a small registry of them. */
package net.minecraft.enchantment;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.registries.RegistryEntry;

public class Enchantment extends RegistryEntry {
    public static final List<Enchantment> field_185264_b = Arrays.asList(
            new Enchantment("minecraft:protection", "Protection"),
            new Enchantment("minecraft:sharpness", "Sharpness"),
            new Enchantment("minecraft:efficiency", "Efficiency"),
            new Enchantment("minecraft:unbreaking", "Unbreaking"),
            new Enchantment("minecraft:mending", "Mending"));

    public Enchantment(String registryName, String displayName) {
        super(registryName, displayName);
    }

    public static Enchantment func_180305_b(String id) {
        return lookup(field_185264_b, id);
    }

    public String func_77316_c(int level) {
        return displayName + " " + level;
    }
}
