/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a chat message with its style and the parts appended to it. */
package net.minecraft.util.text;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TextComponentBase {
    public final List<TextComponentBase> siblings = new CopyOnWriteArrayList<>();
    private Style style;

    /** This part's own text, without the appended parts. */
    protected abstract String ownText();

    protected abstract TextComponentBase copyOwn();

    /** The whole message as a console shows it. */
    public String getText() {
        StringBuilder text = new StringBuilder(ownText());
        for (TextComponentBase sibling : siblings) {
            text.append(sibling.getText());
        }
        return text.toString();
    }

    public TextComponentBase func_150255_a(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    public Style func_150256_b() {
        if (style == null) {
            style = new Style();
        }
        return style;
    }

    public TextComponentBase func_150257_a(TextComponentBase sibling) {
        siblings.add(sibling);
        return this;
    }

    public TextComponentBase func_150258_a(String text) {
        return func_150257_a(new TextComponentString(text));
    }

    public TextComponentBase func_150259_f() {
        TextComponentBase copy = copyOwn();
        copy.style = style;
        for (TextComponentBase sibling : siblings) {
            copy.siblings.add(sibling.func_150259_f());
        }
        return copy;
    }
}
