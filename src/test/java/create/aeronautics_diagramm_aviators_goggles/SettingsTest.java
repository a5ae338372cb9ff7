/*
 * Drives the diagram settings screen and its key bindings screen with simulated clicks, drags,
 * keys and scrolls. It then checks the rendered strings, the saved properties and options files,
 * and the size and opacity of new windows. It also writes settings files by hand and forces a
 * reload, to check that out-of-range opacity and size are clamped and that unreadable values fall
 * back to defaults. Changed keys, window size, screens and settings are put back before each test
 * ends.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SettingsTest extends GameTest {
    private static AbstractWidget widget(String message) {
        // Fails with the searched text as the message, so a missing label is named in the error.
        return game.mc.screen.children().stream().filter(w -> w.getMessage().getString().equals(message)).findFirst().orElseThrow(() -> new AssertionError(message));
    }

    private static void click(AbstractWidget widget) {
        // Clicks the horizontal middle of the widget, 10 pixels below its top edge.
        game.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + 10);
    }

    private static void click(String message) {
        click(widget(message));
    }

    private static String general() throws IOException {
        return Files.readString(dir.resolve("game/config/diagram-goggles-general.properties"));
    }

    private static int windowAlpha() {
        // Returns the alpha byte, 0 to 255, of the rendered pixel 5 left of the window's right
        // edge and 20 below its top.
        DiagramWindow window = game.window();
        // right of the group buttons in the toolbar row, where only the window background is drawn
        return game.frame().image().getRGB(window.x + window.w - 5, window.y + 20) >>> 24;
    }

    @Test
    void settingsScreenChangesAreSavedAndFollowedByTheWindows() throws IOException {
        game.mc.setScreen(new DiagramSettingsScreen(null));
        AbstractWidget slider = widget("Background opacity: 93%");
        // left and span cover the slider's track inside a 4-pixel margin on each side. Pressing at
        // the middle and dragging to a quarter ends at 25%, which the label and the saved 0.25
        // show.
        double left = slider.getX() + 4, span = slider.getWidth() - 8, y = slider.getY() + 10;
        game.mc.mouseClick(left + span / 2, y, 0);
        game.mc.mouseDrag(left + span / 4, y, 0);
        game.mc.mouseRelease(left + span / 4, y, 0);
        // Each click advances from the size shown: Medium to Large, to Small, to Medium, and back
        // to Large. That is saved as newWindowSize=2.
        click("New windows: Medium");
        click("New windows: Large");
        click("New windows: Small");
        click("New windows: Medium");
        // Each of these two buttons is clicked once, flipping it to "initially hidden" and to
        // Economy.
        click("New pN rows: show automatically");
        click("Updates: Standard");
        assertTrue(game.frame().strings.containsAll(List.of("Diagram settings", "Background opacity: 25%", "New windows: Large",
                "New pN rows: initially hidden", "Updates: Economy")));
        click("Done");
        assertNull(game.mc.screen);
        String saved = general();
        for (String line : List.of("backgroundOpacity=0.25", "newWindowSize=2", "autoInfoRows=false", "economy=true"))
            assertTrue(saved.contains(line), line);

        game.select();
        game.tick(1);
        // A new window at Large size measures 300 by 230.
        assertEquals(List.of(300, 230), List.of(game.window().w, game.window().h));
        // 0.25 * 255 rounded
        assertEquals(64, windowAlpha());

        game.mc.setScreen(new DiagramSettingsScreen(null));
        click("Reset general settings");
        assertTrue(game.frame().strings.containsAll(List.of("Background opacity: 93%", "New windows: Medium",
                "New pN rows: show automatically", "Updates: Standard")));
        assertTrue(general().contains("backgroundOpacity=0.9333333333333333"));
        click("Done");
        // The already open window follows the reset at once: 0.9333… × 255 rounds to 238.
        assertEquals(238, windowAlpha());
        game.select();
        game.tick(1);
    }

    /**
     * Resets the settings, writes the file and clears the private loaded flag by reflection, so
     * the next getter reads the file again.
     */
    private static void load(String file) throws Exception {
        DiagramSettings.reset();
        Files.writeString(dir.resolve("game/config/diagram-goggles-general.properties"), file);
        Field loaded = DiagramSettings.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
    }

    private static List<Object> settings() {
        return List.of(DiagramSettings.opacity(), DiagramSettings.size(), DiagramSettings.autoRows(), DiagramSettings.economy(), DiagramSettings.toolbar());
    }

    @Test
    void settingsFileValuesAreClampedOrFallBackToDefaults() throws Exception {
        double opacity = 0.9333333333333333;
        try {
            // The defaults are opacity 0.9333…, size 1, auto rows on, economy off and toolbar on.
            // Here -2 clamps to 0 and 9 to 2. Booleans match only in lowercase, so False and TRUE
            // fall back to their defaults, true and false, while toolbarVisible=false is read.
            load("backgroundOpacity=-2\nnewWindowSize=9\nautoInfoRows=False\neconomy=TRUE\ntoolbarVisible=false\n");
            assertEquals(List.of(0.0, 2, true, false, false), settings());
            // NaN falls back to the default opacity, and -1 clamps to 0.
            load("backgroundOpacity=NaN\nnewWindowSize=-1\neconomy=true\n");
            assertEquals(List.of(opacity, 0, true, true, true), settings());
            // "0,5", "two" and 1.5 cannot be read and fall back, while 7 clamps to 1.0.
            load("backgroundOpacity=0,5\nnewWindowSize=two\nautoInfoRows=false\n");
            assertEquals(List.of(opacity, 1, false, false, true), settings());
            load("backgroundOpacity=7\nnewWindowSize=1.5\n");
            assertEquals(List.of(1.0, 1, true, false, true), settings());
        } finally {
            DiagramSettings.reset();
        }
    }

    @Test
    void keyBindingsAreCapturedCancelledResetScrolledAndSaved() throws IOException {
        DiagramSettingsScreen settings = new DiagramSettingsScreen(null);
        game.mc.setScreen(settings);
        click("Key bindings …");
        try {
            assertTrue(game.frame().strings.containsAll(List.of("Diagram key bindings", "Select / deselect structure", "Show / hide diagrams",
                    "Open / close edit mode", "Show / hide toolbar", "Rotate view left", "Rotate view right", "Tilt view up", "Tilt view down")));
            // Clicking the button that shows the current key starts capture, and the next key
            // press binds SELECT to G.
            click("Y");
            assertTrue(game.frame().strings.containsAll(List.of("> Press a key <", "Press a new key; Esc cancels.")));
            game.mc.keyPress(GLFW.GLFW_KEY_G);
            game.mc.keyRelease(GLFW.GLFW_KEY_G);
            assertEquals(GLFW.GLFW_KEY_G, DiagramKeys.SELECT.getKey().getValue());

            click("R");
            // Escape during capture keeps the old key and stays on the controls screen.
            game.mc.keyPress(GLFW.GLFW_KEY_ESCAPE);
            assertEquals(DiagramKeys.TOGGLE.getDefaultKey(), DiagramKeys.TOGGLE.getKey());
            assertInstanceOf(DiagramControlsScreen.class, game.mc.screen);
            assertTrue(game.frame().strings.contains("Click the current key to change it."));

            click("H");
            // Mouse buttons are captured too; button 1 binds EDIT to the right button.
            game.mc.mouseClick(5, 5, 1);
            assertEquals(InputConstants.Type.MOUSE.getOrCreate(1), DiagramKeys.EDIT.getKey());
            AbstractWidget editKey = widget("Right Button");
            // The child right after a key button resets that binding, after which the key button
            // reads H again.
            click(game.mc.screen.children().get(game.mc.screen.children().indexOf(editKey) + 1));
            assertEquals(DiagramKeys.EDIT.getDefaultKey(), DiagramKeys.EDIT.getKey());
            assertEquals("H", editKey.getMessage().getString());

            // GUI 640 x 250: 6 of the 8 rows fit
            game.mc.resize(1280, 500);
            List<String> strings = game.frame().strings;
            assertTrue(strings.contains("Scroll for more bindings • 1–6 / 8"));
            assertFalse(strings.contains("Tilt view down"));
            // Three scroll steps move the six visible rows from 1–6 to 3–8, which hides the second
            // row.
            for (int i = 0; i < 3; i++) game.mc.mouseScroll(320, 100, -1);
            strings = game.frame().strings;
            assertTrue(strings.containsAll(List.of("Scroll for more bindings • 3–8 / 8", "Tilt view down")));
            assertFalse(strings.contains("Show / hide diagrams"));

            // Back returns to the same settings screen instance, and the new binding is written to
            // options.txt under its key_ name.
            click("Back");
            assertSame(settings, game.mc.screen);
            assertTrue(Files.readAllLines(dir.resolve("game/options.txt")).contains("key_key.createaeronauticsdiagrammaviatorsgoggles.select:key.keyboard.g"));
        } finally {
            // Restores both rebound keys, the default window size and no open screen, even if an
            // assertion fails.
            DiagramKeys.SELECT.setKey(DiagramKeys.SELECT.getDefaultKey());
            DiagramKeys.EDIT.setKey(DiagramKeys.EDIT.getDefaultKey());
            KeyMapping.resetMapping();
            game.mc.resize(1280, 720);
            game.mc.setScreen(null);
        }
    }
}
