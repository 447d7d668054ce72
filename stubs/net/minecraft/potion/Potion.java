/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: potions and a small registry of them. */
package net.minecraft.potion;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.registries.RegistryEntry;

public class Potion extends RegistryEntry {
    public static final List<Potion> field_188414_b = Arrays.asList(
            new Potion("minecraft:speed", "Speed"),
            new Potion("minecraft:regeneration", "Regeneration"),
            new Potion("minecraft:resistance", "Resistance"),
            new Potion("minecraft:fire_resistance", "Fire Resistance"),
            new Potion("minecraft:night_vision", "Night Vision"));

    public Potion(String registryName, String displayName) {
        super(registryName, displayName);
    }

    public static Potion func_180142_b(String id) {
        return lookup(field_188414_b, id);
    }

    public String func_76393_a() {
        return displayName;
    }
}
