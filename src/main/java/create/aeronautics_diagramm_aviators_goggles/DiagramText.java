/*
 * Builds translatable components under the mod's fixed key prefix, resolves them to plain strings,
 * and turns the client's language setting into a Java Locale.
 */
package create.aeronautics_diagramm_aviators_goggles;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Translatable UI text under the mod's key prefix, plus the client's configured locale. */
public final class DiagramText {
    private static final String PREFIX = "ui.createaeronauticsdiagrammaviatorsgoggles.";

    private DiagramText() {}

    public static Component component(String key, Object... args) {
        return Component.translatable(PREFIX + key, args);
    }

    public static String text(String key, Object... args) {
        // getString resolves the key in the client's current language.
        return component(key, args).getString();
    }

    public static Locale locale() {
        // Codes such as en_us become language tags such as en-us.
        return Locale.forLanguageTag(
                Minecraft.getInstance().options.languageCode.replace('_', '-'));
    }
}
