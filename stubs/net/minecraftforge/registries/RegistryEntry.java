/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: an entry of a registry, known by its namespaced id. */
package net.minecraftforge.registries;

import java.util.List;

public abstract class RegistryEntry {
    private final String registryName;
    public final String displayName;

    protected RegistryEntry(String registryName, String displayName) {
        this.registryName = registryName;
        this.displayName = displayName;
    }

    public String getRegistryName() {
        return registryName;
    }

    /** The entry with that id, the namespace "minecraft" when none is given; null if none. */
    protected static <T extends RegistryEntry> T lookup(List<T> registry, String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        for (T entry : registry) {
            if (entry.getRegistryName().equals(full)) {
                return entry;
            }
        }
        return null;
    }
}
