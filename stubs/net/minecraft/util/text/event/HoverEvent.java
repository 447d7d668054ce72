/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: what hovering over a chat text shows. */
package net.minecraft.util.text.event;

import net.minecraft.util.text.TextComponentBase;

public class HoverEvent {
    public final Action action;
    public final TextComponentBase value;

    public HoverEvent(Action action, TextComponentBase value) {
        this.action = action;
        this.value = value;
    }

    public enum Action {
        SHOW_TEXT
    }
}
