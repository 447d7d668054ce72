/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: player events. */
package net.minecraftforge.fml.common.gameevent;

import net.minecraft.entity.player.EntityPlayerMP;

public class PlayerEvent {
    public final EntityPlayerMP player;

    public PlayerEvent(EntityPlayerMP player) {
        this.player = player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(EntityPlayerMP player) {
            super(player);
        }
    }
}
