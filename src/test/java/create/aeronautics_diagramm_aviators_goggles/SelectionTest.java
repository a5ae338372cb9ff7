/*
 * Runs one game for the whole class in a temporary folder, with a selections file written before
 * the start. The first test checks that the select key opens the airship's window, that the
 * selection is saved under a per-world, per-dimension key, and that a restarted game in a new JVM
 * reopens the window. It also checks that looking away, a key press overtaken by the desktop
 * screen, or missing goggles select nothing. The second test checks that the store keeps the saved
 * order and drops malformed entries. It also checks that local worlds, dimensions and server
 * addresses are separate scopes, so rejoining brings a window back only where it was selected.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class SelectionTest {
    static final String FILE = "diagram-goggles-selections.properties";
    static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    static final UUID C = UUID.fromString("00000000-0000-0000-0000-00000000000c");
    @TempDir
    static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // The order lists B, a malformed id and C, but values exist only for A, B and the bad key.
        // Reading scope s must therefore give B then A, dropping both the bad entry and the
        // valueless C.
        Path config = Files.createDirectories(dir.resolve("game/config"));
        // "cw." is the key prefix of scope "s"
        Files.writeString(config.resolve(FILE), "cw.order=" + B + ",bad," + C + "\ncw." + A + "=A\ncw." + B + "=B\ncw.bad=x\n");
        game = new TestGame(dir);
    }

    /**
     * Rejoins the same server under the given address and dimension, then puts the player back in
     * front of the ship with goggles on. It ticks once so a selection stored for that scope can
     * show up.
     */
    private static void rejoin(ServerData address, ResourceKey<Level> dimension) {
        game.mc.join(game.server, address, dimension);
        game.mc.player.setPos(0, 64, 0);
        game.lookAtShip();
        game.wear(true);
        game.tick(1);
    }

    @Test
    void selectTogglesTheShipLookedAtAndTheSelectionSurvivesARestart() throws Exception {
        game.select();
        assertEquals("Airship", game.window().name);
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("game/config/" + FILE))) {
            saved.load(reader);
        }
        // The scope is "local:" plus the absolute, normalized world folder, then "|" and the
        // dimension. The property prefix is that scope in URL-safe Base64 without padding.
        String scope = "local:" + dir.resolve("world").toAbsolutePath().normalize() + "|minecraft:overworld";
        String prefix = Base64.getUrlEncoder().withoutPadding().encodeToString(scope.getBytes(StandardCharsets.UTF_8));
        assertEquals("Airship", saved.getProperty(prefix + "." + TestGame.SHIP));
        // The new JVM must report the single airship window with its stored position and size.
        assertEquals(List.of("Airship 10 30 220 170"), TestGame.restart(dir));

        // A second select closes the window. After reselecting, the edit-mode click followed by
        // Escape must also leave no window.
        game.select();
        assertNull(game.window());
        game.select();
        game.press(GLFW.GLFW_KEY_H);
        game.click(220, 36);
        game.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(game.window());

        // Aimed at another point, the select key opens nothing.
        game.mc.player.lookAt(new Vec3(0, 75.5, -9.5));
        game.select();
        assertNull(game.window());
        game.lookAtShip();
        // The Y press is not ticked before the desktop screen opens, and it must not select either
        // then or after the screen closes.
        game.mc.keyPress(GLFW.GLFW_KEY_Y);
        game.mc.keyRelease(GLFW.GLFW_KEY_Y);
        game.mc.setScreen(new DiagramDesktopScreen());
        game.tick(1);
        game.mc.setScreen(null);
        game.tick(1);
        assertNull(game.window());
        // Without goggles the select key does nothing, and putting them back on opens no window.
        game.wear(false);
        game.select();
        game.wear(true);
        assertNull(game.window());
    }

    @Test
    void storeKeepsOrderSkipsBadEntriesAndKeepsScopesApart() {
        assertEquals("{" + B + "=B, " + A + "=A}", DiagramSelectionStore.read("s").toString());
        DiagramSelectionStore.save("s", Map.of(C, "C"));
        assertEquals(Map.of(C, "C"), DiagramSelectionStore.read("s"));
        assertTrue(DiagramSelectionStore.read("t").isEmpty());

        game.select();
        // The window was just selected in the local overworld, so neither the nether nor a server
        // address shows it.
        rejoin(null, Level.NETHER);
        assertTrue(DiagramHud.WINDOWS.isEmpty());
        rejoin(new ServerData("host.example"), Level.OVERWORLD);
        assertTrue(DiagramHud.WINDOWS.isEmpty());
        // This selection is stored under that server address, so another address shows nothing and
        // only the same address brings it back.
        game.select();
        rejoin(new ServerData("other.example"), Level.OVERWORLD);
        assertTrue(DiagramHud.WINDOWS.isEmpty());
        rejoin(new ServerData("host.example"), Level.OVERWORLD);
        assertEquals("Airship", game.window().name);
        game.select();
        // The local overworld still holds its own earlier selection, so the window returns there.
        // The final select clears it.
        rejoin(null, Level.OVERWORLD);
        assertEquals("Airship", game.window().name);
        game.select();
    }
}
