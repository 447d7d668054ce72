/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: game modes. */
package net.minecraft.world;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String func_77149_b() {
        return name().toLowerCase(Locale.ROOT);
    }
}
