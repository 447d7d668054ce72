/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a literal chat text. */
package net.minecraft.util.text;

public class TextComponentString extends TextComponentBase {
    private final String text;

    public TextComponentString(String text) {
        this.text = text;
    }

    @Override
    protected String ownText() {
        return text;
    }

    @Override
    protected TextComponentBase copyOwn() {
        return new TextComponentString(text);
    }
}
