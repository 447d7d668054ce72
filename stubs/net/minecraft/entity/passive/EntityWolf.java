/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a mob that the panel shows as neutral. */
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityLivingBase;

public class EntityWolf extends EntityLivingBase {
}
