/*
 * Checks the edit desktop through simulated mouse and key input, reading window fields, the
 * strings a rendered frame draws, the open screen and the properties files the mod writes. One
 * game serves the whole class, and game and config files carry over between tests, so several
 * tests end by putting back the pitch, zoom, name or toolbar they changed. Before each test the
 * desktop is reopened and the window forced to x 10, y 30 at 220 x 170, so each click below is
 * that corner plus an offset.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DesktopTest extends GameTest {

    /**
     * Runs once for the class: selects the ship the player looks at and ticks twenty times before
     * any test opens the desktop.
     */
    @BeforeAll
    static void selectShip() {
        game.select();
        game.tick(20);
    }

    /**
     * The screen is cleared first because H also closes an open desktop, as the first test shows.
     */
    @BeforeEach
    void openDesktop() {
        game.mc.setScreen(null);
        game.press(GLFW.GLFW_KEY_H);
        DiagramWindow window = game.window();
        window.x = 10;
        window.y = 30;
        window.w = 220;
        window.h = 170;
    }

    private static void drag(double fromX, double fromY, double toX, double toY) {
        game.mc.mouseClick(fromX, fromY, 0);
        game.mc.mouseDrag(toX, toY, 0);
        game.mc.mouseRelease(toX, toY, 0);
    }

    private static List<String> strings() {
        return game.frame().strings;
    }

    /**
     * Moves the mouse to 639, 359, away from the window, so no tooltip from an earlier hover is
     * drawn. It then keeps the strings ending in " N", which are the force info rows.
     */
    private static List<String> infoRows() {
        game.mc.mouseMove(639, 359);
        return strings().stream().filter(s -> s.endsWith(" N")).toList();
    }

    private static String config(String file) throws IOException {
        return Files.readString(dir.resolve("game/config/diagram-goggles-" + file + ".properties"));
    }

    /**
     * The title drag by 40, 20 moves the window to 50, 50 without changing its size. The next drag
     * starts 5 px inside the new corner at 270, 220 and grows the window by 20 each way. One
     * scroll notch multiplies zoom by 1.12, and each arrow press turns the view 15 degrees. The
     * keys work here because the drags already clicked the window.
     */
    @Test
    void editDesktopOpensWithGogglesAndMovesResizesZoomsRotatesAndToggles() {
        game.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(game.mc.screen);
        game.wear(false);
        game.press(GLFW.GLFW_KEY_H);
        assertNull(game.mc.screen);
        game.wear(true);
        game.press(GLFW.GLFW_KEY_H);
        assertInstanceOf(DiagramDesktopScreen.class, game.mc.screen);

        DiagramWindow window = game.window();
        drag(60, 36, 100, 56);
        assertEquals(List.of(50, 50, 220, 170), List.of(window.x, window.y, window.w, window.h));
        drag(265, 215, 285, 235);
        assertEquals(List.of(50, 50, 240, 190), List.of(window.x, window.y, window.w, window.h));
        double zoom = window.zoom;
        game.mc.mouseScroll(150, 150, 1);
        assertEquals(zoom * 1.12, window.zoom, 1e-9);
        float yaw = window.yaw, pitch = window.pitch;
        game.press(GLFW.GLFW_KEY_RIGHT);
        game.press(GLFW.GLFW_KEY_UP);
        assertEquals(List.of(yaw + 15, pitch - 15), List.of(window.yaw, window.pitch));
        game.press(GLFW.GLFW_KEY_F);
        assertTrue(infoRows().isEmpty());
        game.press(GLFW.GLFW_KEY_F);
        assertEquals(4, infoRows().size());
        game.press(GLFW.GLFW_KEY_C);
        assertFalse(window.showCenter);
        game.press(GLFW.GLFW_KEY_C);
        assertTrue(window.showCenter);

        game.mc.mouseMove(280, 55);
        assertTrue(strings().contains("Close and deselect"));
        game.press(GLFW.GLFW_KEY_H);
        assertNull(game.mc.screen);
    }

    /**
     * Right and F do nothing before a click in the freshly opened desktop. The body drag at 100,
     * 120 does not move the window but enables the keys. Twelve 15-degree steps span 180 degrees,
     * yet pitch stops at -90 and at 90. Zoom stops at 4 and at 0.25, and a scroll at x 400,
     * outside the window, changes nothing. Pitch and zoom are set to -20 and 1 for later tests.
     */
    @Test
    void viewKeysNeedAClickTheBodyDoesNotDragAndZoomAndPitchStayInRange() {
        DiagramWindow window = game.window();
        float yaw = window.yaw;
        boolean forces = window.showForces;
        game.press(GLFW.GLFW_KEY_RIGHT);
        game.press(GLFW.GLFW_KEY_F);
        assertEquals(yaw, window.yaw);
        assertEquals(forces, window.showForces);

        drag(100, 120, 140, 160);
        assertEquals(List.of(10, 30), List.of(window.x, window.y));
        for (int i = 0; i < 12; i++) game.press(GLFW.GLFW_KEY_UP);
        assertEquals(-90, window.pitch);
        for (int i = 0; i < 12; i++) game.press(GLFW.GLFW_KEY_DOWN);
        assertEquals(90, window.pitch);
        game.mc.mouseScroll(100, 120, 40);
        assertEquals(4, window.zoom);
        game.mc.mouseScroll(100, 120, -80);
        assertEquals(0.25, window.zoom);
        game.mc.mouseScroll(400, 120, 1);
        assertEquals(0.25, window.zoom);
        window.pitch = -20;
        window.zoom = 1;
    }

    /**
     * At y 52 lies the group button row, with Lift at x 40 and Propulsion at 90. While forces
     * show, a group click hides or shows only that row. With forces off, a group click turns
     * forces on with that group alone, and the clicks at 20, 40 and 60 bring the count back to
     * four. 130, 52 is the centre button.
     */
    @Test
    void groupButtonsToggleOrSoloWhenForcesAreOffAndCentreButtonToggles() {
        DiagramWindow window = game.window();
        game.click(40, 52);
        assertEquals(List.of("Gravity", "Levitation", "Propulsion"), infoRows().stream().map(s -> s.split(":")[0]).toList());
        game.click(40, 52);
        assertEquals(4, infoRows().size());

        game.press(GLFW.GLFW_KEY_F);
        game.click(90, 52);
        assertTrue(window.showForces);
        assertEquals(List.of("Propulsion"), infoRows().stream().map(s -> s.split(":")[0]).toList());
        for (int x : new int[] {20, 40, 60}) game.click(x, 52);
        assertEquals(4, infoRows().size());

        game.click(130, 52);
        assertFalse(window.showCenter);
        game.click(130, 52);
        assertTrue(window.showCenter);
    }

    /**
     * 205, 38 is the mode button. Each click steps from full to compact to minimized and back to
     * full, writing mode 1, 2 and then 0 to window-preferences at once. Compact drops the toolbar,
     * so a click where the Lift button was leaves all four rows.
     */
    @Test
    void modeButtonCyclesFullCompactMinimizedAndIsSaved() throws IOException {
        DiagramWindow window = game.window();
        game.click(205, 38);
        assertFalse(strings().contains("CoM"));
        assertTrue(strings().contains("Mass: 1,250.00 kg"));
        assertTrue(config("window-preferences").contains(TestGame.SHIP + ".mode=1"));
        game.click(40, 52);
        assertEquals(4, infoRows().size());

        game.click(205, 38);
        assertEquals(List.of("Airship", "+", "x"), strings().subList(0, 3));
        assertFalse(strings().contains("Mass: 1,250.00 kg"));
        assertTrue(config("window-preferences").contains(TestGame.SHIP + ".mode=2"));
        game.click(205, 38);
        assertTrue(window.hasPreview());
        assertTrue(config("window-preferences").contains(TestGame.SHIP + ".mode=0"));
    }

    /**
     * Shift-clicking reset at 190, 140 stores the current angle as the default view, and a plain
     * click returns to that angle with zoom 1.0. Zoom leaves 1.0 only once a frame is drawn. The
     * fit button at 210, 140 reaches the same value again from a scrolled zoom.
     */
    @Test
    void resetLoadsTheSavedDefaultViewShiftResetSavesItAndFitKeepsTheAngle() throws IOException {
        DiagramWindow window = game.window();
        game.click(100, 120);
        game.press(GLFW.GLFW_KEY_RIGHT);
        game.press(GLFW.GLFW_KEY_DOWN);
        float yaw = window.yaw, pitch = window.pitch;
        game.mc.keyPress(GLFW.GLFW_KEY_LEFT_SHIFT);
        game.click(190, 140);
        game.mc.keyRelease(GLFW.GLFW_KEY_LEFT_SHIFT);
        assertTrue(config("window-preferences").contains(TestGame.SHIP + ".view=" + yaw + "," + pitch));

        game.press(GLFW.GLFW_KEY_LEFT);
        game.press(GLFW.GLFW_KEY_UP);
        game.mc.mouseScroll(100, 120, 3);
        game.click(190, 140);
        assertEquals(List.of(yaw, pitch, 1.0), List.of(window.yaw, window.pitch, window.zoom));
        game.frame();
        double fitted = window.zoom;
        assertNotEquals(1, fitted);
        game.mc.mouseScroll(100, 120, 3);
        game.click(210, 140);
        game.frame();
        assertEquals(fitted, window.zoom, 1e-9);
    }

    /**
     * 212, 168 is the cross after the Lift row. Hiding the row is saved at once, and toggling the
     * Lift group twice brings the row back and empties hiddenInfo.
     */
    @Test
    void infoRowCrossHidesTheRowSavedUntilTheGroupIsToggledAgain() throws IOException {
        game.click(212, 168);
        assertEquals(List.of("Gravity", "Levitation", "Propulsion"), infoRows().stream().map(s -> s.split(":")[0]).toList());
        // the Lift colour 0x33AA55 with full alpha as a signed int
        assertTrue(config("window-preferences").contains(TestGame.SHIP + ".hiddenInfo=-13391275"));
        game.click(40, 52);
        game.click(40, 52);
        assertEquals(4, infoRows().size());
        assertTrue(config("window-preferences").contains(TestGame.SHIP + ".hiddenInfo=\n"));
    }

    /**
     * While B hides the toolbar, a click on the gear spot at 630, 9 keeps the desktop open. Once
     * the toolbar is shown again, the same click opens the settings screen.
     */
    @Test
    void toolbarKeyHidesToolbarAndGearOpensSettings() {
        game.press(GLFW.GLFW_KEY_B);
        assertFalse(strings().contains("Show/hide toolbar: B"));
        game.click(630, 9);
        assertInstanceOf(DiagramDesktopScreen.class, game.mc.screen);
        game.press(GLFW.GLFW_KEY_B);
        game.mc.mouseMove(630, 9);
        assertTrue(strings().containsAll(List.of("Show/hide toolbar: B", "Global diagram settings")));
        game.click(630, 9);
        assertInstanceOf(DiagramSettingsScreen.class, game.mc.screen);
    }

    private static void type(String text) {
        for (char c : text.toCharArray()) game.mc.typeChar(c);
    }

    /**
     * Twenty backspaces empty the field for any name of up to twenty characters.
     */
    private static void clear() {
        for (int i = 0; i < 20; i++) game.mc.keyPress(GLFW.GLFW_KEY_BACKSPACE);
    }

    private static void button(String label) {
        AbstractWidget button = game.mc.screen.children().stream().filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
        game.click(button.getX() + 2, button.getY() + 2);
    }

    /**
     * The saved name is trimmed, both on screen and in the names file. For a blank name, Save
     * keeps the rename screen open. The last rename sets "Airship" again for later tests.
     */
    @Test
    void doubleClickOnTitleRenamesTrimmedIgnoresBlankAndCancels() throws IOException {
        game.click(60, 36);
        game.click(60, 36);
        assertInstanceOf(DiagramRenameScreen.class, game.mc.screen);
        clear();
        type("  Cargo  ");
        game.mc.keyPress(GLFW.GLFW_KEY_ENTER);
        assertInstanceOf(DiagramDesktopScreen.class, game.mc.screen);
        assertTrue(strings().contains("Cargo"));
        assertTrue(config("names").contains(TestGame.SHIP + "=Cargo\n"));

        game.click(60, 36);
        game.click(60, 36);
        clear();
        type("   ");
        button("Save");
        assertInstanceOf(DiagramRenameScreen.class, game.mc.screen);
        button("Cancel");
        assertInstanceOf(DiagramDesktopScreen.class, game.mc.screen);
        assertEquals("Cargo", game.window().name);

        game.click(60, 36);
        game.click(60, 36);
        clear();
        type("Airship");
        button("Save");
        assertTrue(strings().contains("Airship"));
        assertTrue(config("names").contains(TestGame.SHIP + "=Airship\n"));
    }

    /**
     * The drag moves the window to y 38, so y 40 is still on the title. None of these opens the
     * rename screen: the click after the drag, the pair of clicks 7 px apart, or the pair 400 ms
     * apart.
     */
    @Test
    void doubleClickNeedsTheSameSpotQuicklyWithoutDragging() throws InterruptedException {
        drag(60, 36, 60, 44);
        game.click(60, 40);
        game.click(67, 40);
        Thread.sleep(400);
        game.click(67, 40);
        assertInstanceOf(DiagramDesktopScreen.class, game.mc.screen);
        // 6 px from the last click is still a double click
        game.click(73, 40);
        assertInstanceOf(DiagramRenameScreen.class, game.mc.screen);
    }
}
