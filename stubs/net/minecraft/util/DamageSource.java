/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: the kinds of damage. */
package net.minecraft.util;

public class DamageSource {
    /** Damage from falling out of the world, which nothing resists. */
    public static final DamageSource field_76380_i = new DamageSource();
}
