/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: the server-stopped event. */
package net.minecraftforge.fml.common.event;

public class FMLServerStoppedEvent {
}
