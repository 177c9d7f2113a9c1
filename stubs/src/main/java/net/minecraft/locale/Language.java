// Stand-in for the host class of the same name: only what the stand-in's text components call.
package net.minecraft.locale;

import java.util.Map;

/** The language in use: its texts by key (the client loads en_us from the mods' lang files). */
public class Language {
    private static Language instance = new Language(Map.of());

    private final Map<String, String> texts;

    public Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    /** The text for the key, or the key itself when the language has none. */
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }
}
