/*
 * Checks, in a running game where the player wears the diagram goggles, that the item is
 * registered as a helmet of the aviator's goggles material with a stack size of one, and that it
 * appears exactly once in the combat tab and once in the registrate's tab items. It also checks
 * that the item counts as goggles only while worn, and that the tooltip names whichever keys are
 * bound at that moment, in the current language. A last test checks that the three listed key
 * mappings share one category while the unlisted toolbar key still works. Tests that change keys,
 * Shift or the language restore them afterwards.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.equipment.goggles.GogglesItem;

import dev.eriksonn.aeronautics.index.AeroArmorMaterials;
import dev.simulated_team.simulated.registrate.SimulatedRegistrate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LoadTest extends GameTest {
    @Test
    void gogglesAreRegisteredListedAndCountAsGoggles() {
        DiagramGogglesItem goggles = ModItems.DIAGRAM_AVIATORS_GOGGLES.get();
        assertEquals("createaeronauticsdiagrammaviatorsgoggles:diagram_aviators_goggles", BuiltInRegistries.ITEM.getKey(goggles).toString());
        assertEquals(1, goggles.getDefaultMaxStackSize());
        assertEquals(ArmorItem.Type.HELMET, goggles.getType());
        assertEquals(AeroArmorMaterials.AVIATORS_GOGGLES.asHolder(), goggles.getMaterial());
        assertEquals("createaeronauticsdiagrammaviatorsgoggles:textures/models/armor/diagram_aviators_goggles_layer_1.png", goggles.getArmorTexture().toString());
        // The count must be exactly one, so adding the item to the combat tab twice also fails.
        // The tools tab must stay empty, so the item is not placed there as well.
        assertEquals(1, BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.COMBAT.location()).getDisplayItems().stream().filter(stack -> stack.is(goggles)).count());
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.TOOLS_AND_UTILITIES.location()).getDisplayItems().isEmpty());

        // The registrate lists are read only after common setup has been run by hand. The goggles
        // must appear once in TAB_ITEMS and map to the aeronautics section.
        ModLoader.commonSetup();
        assertEquals(1, SimulatedRegistrate.TAB_ITEMS.stream().filter(supplier -> supplier.get() == goggles).count());
        assertEquals(ResourceLocation.fromNamespaceAndPath("aeronautics", "aeronautics"), SimulatedRegistrate.ITEM_TO_SECTION.get(BuiltInRegistries.ITEM.getKey(goggles)));

        // The player starts out wearing the goggles. Taking them off must flip the check, and
        // wear(true) puts them back on so the later assertions and tests see the usual state.
        assertTrue(GogglesItem.isWearingGoggles(game.mc.player));
        game.wear(false);
        assertFalse(GogglesItem.isWearingGoggles(game.mc.player));
        game.wear(true);
        assertEquals("Diagram Aviator's Goggles", Component.translatable("item.createaeronauticsdiagrammaviatorsgoggles.diagram_aviators_goggles").getString());
    }

    /**
     * Builds the hover text for a fresh stack with an empty context and the normal flag, and
     * returns each line as plain text. Callers can then compare strings in whatever language is
     * active.
     */
    private static List<String> tooltip() {
        List<Component> lines = new ArrayList<>();
        Item goggles = ModItems.DIAGRAM_AVIATORS_GOGGLES.get();
        goggles.appendHoverText(new ItemStack(goggles), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void tooltipHintsAtShiftAndNamesTheKeysBoundNow() {
        // Without Shift held, the tooltip consists of the hint line alone.
        assertEquals(List.of("Hold [Shift] for controls"), tooltip());
        game.mc.keyPress(GLFW.GLFW_KEY_LEFT_SHIFT);
        try {
            DiagramKeys.SELECT.setKey(DiagramKeys.SELECT.getDefaultKey().getType().getOrCreate(GLFW.GLFW_KEY_G));
            List<String> lines = tooltip();
            assertEquals(5, lines.size());
            assertEquals("G: select / deselect a structure", lines.get(1));
            assertEquals("R: show / hide diagrams", lines.get(2));
            assertEquals("H: edit diagram desktop", lines.get(3));
            // Changing only the language code changes the next tooltip's text, while the key name
            // stays G.
            game.mc.options.languageCode = "de_de";
            assertEquals("G: Struktur auswählen / abwählen", tooltip().get(1));
        } finally {
            // Restores the default key, English and a released Shift even when an assertion fails.
            DiagramKeys.SELECT.setKey(DiagramKeys.SELECT.getDefaultKey());
            game.mc.options.languageCode = "en_us";
            game.mc.keyRelease(GLFW.GLFW_KEY_LEFT_SHIFT);
        }
    }

    @Test
    void selectToggleAndEditAreListedInTheModsCategoryWhileToolbarStillActs() {
        List<KeyMapping> listed = game.mc.options.keyMappings;
        // The options hold exactly these three mappings in this order, with defaults Y, R and H.
        // The toolbar key B is not among them.
        assertEquals(List.of(DiagramKeys.SELECT, DiagramKeys.TOGGLE, DiagramKeys.EDIT), listed);
        assertEquals(List.of(GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_H), listed.stream().map(k -> k.getDefaultKey().getValue()).toList());
        for (KeyMapping mapping : listed) {
            assertEquals("key.categories.createaeronauticsdiagrammaviatorsgoggles", mapping.getCategory());
            assertEquals("Diagram Goggles", Component.translatable(mapping.getCategory()).getString());
        }
        assertEquals("Select / deselect structure", Component.translatable(DiagramKeys.SELECT.getName()).getString());

        // B toggles the toolbar although no listed mapping uses it, so one press must flip the
        // setting.
        boolean toolbar = DiagramSettings.toolbar();
        game.press(GLFW.GLFW_KEY_B);
        assertEquals(!toolbar, DiagramSettings.toolbar());
    }
}
