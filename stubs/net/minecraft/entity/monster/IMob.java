/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: marks hostile mobs. */
package net.minecraft.entity.monster;

public interface IMob {
}
