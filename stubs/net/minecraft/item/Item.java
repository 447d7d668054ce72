/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: an item kind. */
package net.minecraft.item;

import net.minecraftforge.registries.RegistryEntry;

public class Item extends RegistryEntry {
    final int maxDamage;

    public Item(String registryName, String displayName, int maxDamage) {
        super(registryName, displayName);
        this.maxDamage = maxDamage;
    }
}
