/*
 * Checks the HUD window shown with the goggles on, and the R key that hides all diagrams. Before
 * the ship is selected, the server-bound handlers of both request payloads are wrapped to count
 * each request, so a test can see whether the client still asks for data.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HudTest extends GameTest {
    static final AtomicInteger massRequests = new AtomicInteger(), forceRequests = new AtomicInteger();

    @BeforeAll
    static void countRequestsAndSelectShip() {
        count(DiagramNetwork.MassRequest.TYPE.id(), massRequests);
        count(DiagramForceNetwork.Request.TYPE.id(), forceRequests);
        game.select();
        game.tick(20);
    }

    @SuppressWarnings("unchecked")
    private static <T> void count(ResourceLocation id, AtomicInteger counter) {
        var original = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_SERVER.get(id);
        PayloadRegistrar.TO_SERVER.put(id, new PayloadRegistrar.Registration<T>(original.codec(), (payload, context) -> {
            counter.incrementAndGet();
            original.handler().handle(payload, context);
        }));
    }

    private static String toggle() {
        game.press(GLFW.GLFW_KEY_R);
        return game.mc.player.actionBarMessage.getString();
    }

    /**
     * Counters are zeroed after hiding, so only the 40 hidden ticks count. The language is set
     * back to English in finally for later tests.
     */
    @Test
    void toggleHidesTheDiagramsAndStopsRequestsUntilShownAgain() {
        assertEquals("Diagrams hidden", toggle());
        assertTrue(game.frame().strings.isEmpty());
        massRequests.set(0);
        forceRequests.set(0);
        game.tick(40);
        assertEquals(0, massRequests.get() + forceRequests.get());

        assertEquals("Diagrams shown", toggle());
        assertTrue(game.frame().strings.contains("Airship"));
        game.tick(20);
        assertTrue(massRequests.get() > 0);
        assertTrue(forceRequests.get() > 0);

        game.mc.options.languageCode = "de_de";
        try {
            assertEquals("Diagramme ausgeblendet", toggle());
            assertEquals("Diagramme eingeblendet", toggle());
        } finally {
            game.mc.options.languageCode = "en_us";
        }
    }

    @Test
    void hudDrawsTheWindowOnlyWithGogglesOnAndNoHiddenGuiOrDebugScreen() {
        GuiGraphics frame = game.frame();
        // The frame's strings in draw order: title, mode and close buttons, group buttons, mass
        // footer, R and F, then each info row followed by its cross. Gravity is 1,250 kg × 9.81 =
        // 12,262.50 N.
        assertEquals(List.of("Airship", "-", "x", "G", "Li", "Le", "P", "D", "CoM", "Mass: 1,250.00 kg", "R", "F",
                "Gravity: 12,262.50 N", "x", "Lift: 10,000.00 N", "x", "Levitation: — N", "x", "Propulsion: 1,800.00 N", "x"), frame.strings);
        // the structure preview's placeholder panel, centred in the content area y 67..135
        assertEquals(0xFFD8D2C0, frame.image().getRGB(80, 70));

        // Taking the goggles off, hiding the GUI and opening the debug overlay each leave the
        // frame empty. With all three undone, the frame draws the same strings again.
        game.wear(false);
        assertTrue(game.frame().strings.isEmpty());
        game.wear(true);
        game.mc.options.hideGui = true;
        assertTrue(game.frame().strings.isEmpty());
        game.mc.options.hideGui = false;
        game.mc.getDebugOverlay().toggleOverlay();
        assertTrue(game.frame().strings.isEmpty());
        game.mc.getDebugOverlay().toggleOverlay();
        assertEquals(frame.strings, game.frame().strings);
    }
}
