/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a chat text's colour, underline and click and hover actions. */
package net.minecraft.util.text;

import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

public class Style {
    public TextFormatting color;
    public Boolean underlined;
    public ClickEvent clickEvent;
    public HoverEvent hoverEvent;

    public Style func_150238_a(TextFormatting newColor) {
        this.color = newColor;
        return this;
    }

    public Style func_150228_d(Boolean underline) {
        this.underlined = underline;
        return this;
    }

    public Style func_150241_a(ClickEvent event) {
        this.clickEvent = event;
        return this;
    }

    public Style func_150209_a(HoverEvent event) {
        this.hoverEvent = event;
        return this;
    }
}
