/*
 * Checks that window layouts are saved and restored per scope. Unlike the GameTest classes, it
 * writes layout and preference files into the game's config folder before the game starts, so the
 * mod reads them on start. Entries are keyed by a server-and-dimension scope plus the ship id, and
 * joining under another server name switches scope.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class LayoutTest {
    @TempDir
    static Path dir;
    static TestGame game;

    /**
     * The key is the unpadded URL-safe Base64 of "server:<name>|minecraft:overworld", followed by
     * "." and the ship id.
     */
    private static String key(String server) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("server:" + server + "|minecraft:overworld").getBytes(StandardCharsets.UTF_8)) + "." + TestGame.SHIP;
    }

    /**
     * A group colour with the alpha byte set, the form the stored lists use.
     */
    private static int color(Supplier<ForceGroup> group) {
        return 0xff000000 | group.get().color();
    }

    @BeforeAll
    static void start() throws IOException {
        Path config = Files.createDirectories(dir.resolve("game/config"));
        // Fields in the order the restore test reads them back: version, x, y, w, h, zoom, yaw,
        // pitch, forces shown, centre shown, then the hidden group colours. Each other entry
        // changes one field: version v2, pitch -95, zoom 4.5, "TRUE", or 257 filter colours.
        String valid = "v1;100;60;200;160;2.0;45.0;-30.0;true;false;" + color(ForceGroups.PROPULSION);
        String tooManyFilters = String.join(",", Collections.nCopies(257, "1"));
        Files.writeString(config.resolve("diagram-goggles-layouts.properties"), String.join("\n",
                key("valid") + "=" + valid,
                key("version") + "=" + valid.replace("v1", "v2"),
                key("pitch") + "=" + valid.replace("-30.0", "-95.0"),
                key("zoom") + "=" + valid.replace("2.0", "4.5"),
                key("toggle") + "=" + valid.replace("true", "TRUE"),
                key("filters") + "=" + valid.replace(";" + color(ForceGroups.PROPULSION), ";" + tooManyFilters)));
        // Preferences: "valid" gets a view and a hidden-info list with one non-number; "version"
        // gets mode 7 and a view with pitch 95; "pitch" gets 258 hidden entries.
        Files.writeString(config.resolve("diagram-goggles-window-preferences.properties"), String.join("\n",
                key("valid") + ".view=60.0,10.0",
                key("valid") + ".hiddenInfo=abc," + color(ForceGroups.LIFT),
                key("version") + ".mode=7",
                key("version") + ".view=60.0,95.0",
                key("pitch") + ".hiddenInfo=" + color(ForceGroups.LIFT) + "," + tooManyFilters));
        game = new TestGame(dir);
    }

    /**
     * Null server data gives the scope the game starts in. Position, view and goggles are set
     * again after each join.
     */
    private static void join(String server) {
        game.mc.join(game.server, server == null ? null : new ServerData(server), Level.OVERWORLD);
        game.mc.player.setPos(0, 64, 0);
        game.lookAtShip();
        game.wear(true);
    }

    private static DiagramWindow open(String server) {
        join(server);
        game.select();
        game.tick(1);
        return game.window();
    }

    private static List<String> rows() {
        List<String> strings = game.frame().strings;
        return Stream.of(ForceGroups.GRAVITY, ForceGroups.LIFT, ForceGroups.LEVITATION, ForceGroups.PROPULSION, ForceGroups.DRAG)
                .map(group -> group.get().name().getString()).filter(name -> strings.stream().anyMatch(s -> s.startsWith(name + ": "))).toList();
    }

    private static String layouts() throws IOException {
        return Files.readString(dir.resolve("game/config/diagram-goggles-layouts.properties"));
    }

    @Test
    void layoutIsSavedPerScopeAndRestoredClampedOnReopenAndAfterRestart() throws Exception {
        game.select();
        game.tick(1);
        DiagramWindow window = game.window();
        window.x = 110;
        window.y = 80;
        window.w = 260;
        window.h = 200;
        window.zoom = 2;
        window.yaw = 45;
        window.pitch = -30;
        window.showCenter = false;
        game.press(GLFW.GLFW_KEY_H);
        // the Lift group button
        game.click(window.x + 30, window.y + 24);
        game.press(GLFW.GLFW_KEY_ESCAPE);
        String saved = "v1;110;80;260;200;2.0;45.0;-30.0;true;false;" + color(ForceGroups.LIFT) + "," + color(ForceGroups.DRAG);
        assertFalse(layouts().contains(saved), "saves are at least 2 s apart");

        // Deselecting and reselecting restores every value, including the hidden Lift row, before
        // anything reaches the file.
        game.select();
        game.tick(1);
        assertNull(game.window());
        game.select();
        game.tick(1);
        window = game.window();
        assertEquals(List.of(110, 80, 260, 200, 2.0, 45f, -30f, true, false),
                List.of(window.x, window.y, window.w, window.h, window.zoom, window.yaw, window.pitch, window.showForces, window.showCenter));
        assertEquals(List.of("Gravity", "Levitation", "Propulsion"), rows());

        // Disconnecting writes the pending layout to the file.
        game.mc.disconnect();
        assertTrue(layouts().contains(saved));
        assertEquals(List.of("Airship 110 80 260 200"), TestGame.restart(dir));

        try {
            // GUI 300 x 200
            game.mc.resize(600, 400);
            join(null);
            game.tick(1);
            window = game.window();
            assertEquals(List.of(40, 0, 260, 200), List.of(window.x, window.y, window.w, window.h));
        } finally {
            game.mc.resize(1280, 720);
        }
        // Another server name is another scope, so its window gets the default 10, 30 at 220 x
        // 170.
        window = open("elsewhere");
        assertEquals(List.of(10, 30, 220, 170), List.of(window.x, window.y, window.w, window.h));
        join(null);
    }

    @Test
    void invalidLayoutEntriesAndPreferencesAreIgnored() {
        // "valid" restores as written. Propulsion is hidden by the layout and Lift by hiddenInfo,
        // with the non-number entry skipped, and resetView uses the saved view 60, 10.
        DiagramWindow window = open("valid");
        assertEquals(List.of(100, 60, 200, 160, 2.0, 45f, -30f, true, false),
                List.of(window.x, window.y, window.w, window.h, window.zoom, window.yaw, window.pitch, window.showForces, window.showCenter));
        assertEquals(List.of("Gravity", "Levitation", "Drag"), rows());
        window.resetView();
        assertEquals(List.of(60f, 10f), List.of(window.yaw, window.pitch));

        // A layout entry of another version is ignored, as is the view with pitch 95, so resetView
        // falls back to 30, -20.
        window = open("version");
        assertEquals(10, window.x);
        assertTrue(game.frame().strings.contains("+"), "mode 7 is read as minimized");
        window.resetView();
        assertEquals(List.of(30f, -20f), List.of(window.yaw, window.pitch));

        // An out-of-range pitch or zoom, "TRUE", or 257 filters each drop the whole layout. The
        // 258 hidden entries drop the hidden list, so Lift shows again.
        assertEquals(10, open("pitch").x);
        assertEquals(List.of("Gravity", "Lift", "Levitation", "Propulsion"), rows());
        for (String server : List.of("zoom", "toggle", "filters"))
            assertEquals(10, open(server).x, server);
        join(null);
    }
}
