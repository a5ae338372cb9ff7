/*
 * Builds the goggles' item tooltip lines. It picks German or English fallback text from the
 * client's language setting and shows the full control list only while Shift is held. Each line
 * goes through text, so a resource-pack translation under the tooltip key takes precedence over
 * the built-in fallback.
 */
package create.aeronautics_diagramm_aviators_goggles;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Client-only bilingual tooltip helper. */
final class DiagramTooltipClient {
    private DiagramTooltipClient() {}

    /**
     * The fallback is German for any language code starting with "de" (for example "de_de" or
     * "de_at") and English otherwise. The args fill the %s slots, so each control line shows the
     * key currently bound to that action.
     */
    private static Component text(String key, String de, String en, Object... args) {
        boolean german = Minecraft.getInstance().options.languageCode.toLowerCase(Locale.ROOT).startsWith("de");
        return Component.translatableWithFallback(
                "ui.createaeronauticsdiagrammaviatorsgoggles.tooltip." + key,
                german ? de : en,
                args);
    }

    static void add(List<Component> tooltip) {
        // Without Shift only the hint line is added, so the collapsed tooltip stays one line long.
        if (!Screen.hasShiftDown()) {
            tooltip.add(text("hold",
                    "Zum Anzeigen der Bedienung [Shift] halten",
                    "Hold [Shift] for controls")
                    .copy().withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        tooltip.add(text("wear", "Auf dem Kopf tragen.", "Wear on your head.").copy().withStyle(ChatFormatting.GRAY));
        tooltip.add(text("select",
                "%s: Struktur auswählen / abwählen",
                "%s: select / deselect a structure",
                DiagramKeys.SELECT.getTranslatedKeyMessage()).copy().withStyle(ChatFormatting.GRAY));
        tooltip.add(text("toggle",
                "%s: Diagramme ein- / ausblenden",
                "%s: show / hide diagrams",
                DiagramKeys.TOGGLE.getTranslatedKeyMessage()).copy().withStyle(ChatFormatting.GRAY));
        tooltip.add(text("edit",
                "%s: Diagramm-Desktop bearbeiten",
                "%s: edit diagram desktop",
                DiagramKeys.EDIT.getTranslatedKeyMessage()).copy().withStyle(ChatFormatting.GRAY));
        tooltip.add(text("desktop",
                "Im Desktop: Titel ziehen, Doppelklick benennt, Mausrad zoomt.",
                "In the desktop: drag titles, double-click renames, mouse wheel zooms.")
                .copy().withStyle(ChatFormatting.DARK_GRAY));
    }
}
