/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: chat colours. */
package net.minecraft.util.text;

public enum TextFormatting {
    AQUA, YELLOW
}
