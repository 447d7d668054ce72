/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: what clicking a chat text does. */
package net.minecraft.util.text.event;

public class ClickEvent {
    public final Action action;
    public final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public enum Action {
        OPEN_URL, RUN_COMMAND
    }
}
