/* Stand-in for the Minecraft Forge 1.12.2 host, which no registry reached here serves: a chat text shown through the translations loaded from the mods' lang files. */
package net.minecraft.util.text;

import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextComponentTranslation extends TextComponentBase {
    public static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private final String key;
    private final Object[] args;

    public TextComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    protected String ownText() {
        String format = TRANSLATIONS.getOrDefault(key, key);
        Object[] shown = args.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] instanceof TextComponentBase) {
                shown[i] = ((TextComponentBase) shown[i]).getText();
            }
        }
        try {
            return String.format(format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    @Override
    protected TextComponentBase copyOwn() {
        return new TextComponentTranslation(key, args);
    }
}
