/*
 * Checks the live data path: each selected window asks the server for mass and forces, the server
 * answers, and the window shows either values or states such as waiting, unavailable and outdated.
 * Client-side tests select the ship at the start and deselect it in finally. Server-side tests
 * press R first, so the client's own requests, which stop while diagrams are hidden, do not mix
 * with the ones they send, and press R again in finally. Replies are captured by pointing the
 * network receiver at a list before each request.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import create.aeronautics_diagramm_aviators_goggles.DiagramForceNetwork.Arrow;
import create.aeronautics_diagramm_aviators_goggles.DiagramForceNetwork.Reply;
import create.aeronautics_diagramm_aviators_goggles.DiagramForceNetwork.Request;
import create.aeronautics_diagramm_aviators_goggles.DiagramNetwork.MassReply;
import create.aeronautics_diagramm_aviators_goggles.DiagramNetwork.MassRequest;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.index.SimGUITextures;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LiveDataTest extends GameTest {
    /**
     * The centre of mass the tests give the ship back after changing its mass tracker.
     */
    static final Vector3d CENTER = new Vector3d(2.5, 1.2, 3.5);
    private static ServerPlayer player() {
        return game.mc.getConnection().getServerPlayer();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = DiagramWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Backdates a receive time by 6 s in System.nanoTime units; the "outdated" checks show this is
     * past the limit.
     */
    private static void makeStale(String name) throws ReflectiveOperationException {
        field(name).setLong(game.window(), System.nanoTime() - 6_000_000_000L);
    }

    private static void assertShown(String line) {
        List<String> strings = game.frame().strings;
        assertTrue(strings.contains(line), () -> line + " not in " + strings);
    }

    /**
     * NaN mass, a tracker flagged true, negative mass and no tracker each turn the footer to
     * "currently unavailable" within 5 ticks. The stale check renders without ticking, so no new
     * reply resets the time first.
     */
    @Test
    void liveMassShowsInTheFooterUnlessUnknownOrStale() throws ReflectiveOperationException {
        game.select();
        try {
            game.tick(1);
            assertShown("Mass: 1,250.00 kg");
            for (MassData tracker : Arrays.asList(new MassData(Double.NaN, CENTER, false), new MassData(1250, CENTER, true), new MassData(-1, CENTER, false), null)) {
                game.ship.setMassTracker(tracker);
                game.tick(5);
                assertShown("Mass: currently unavailable");
            }
            game.ship.setMassTracker(new MassData(1250, CENTER, false));
            game.tick(5);
            assertShown("Mass: 1,250.00 kg");
            makeStale("massReceived");
            assertShown("Mass: data is outdated");
        } finally {
            game.ship.setMassTracker(new MassData(1250, CENTER, false));
            game.select();
        }
    }

    /**
     * After 2 ticks, all four rows and the centre-of-mass icon are drawn. A pixel of the gravity
     * colour marks the arrow, and hovering it on the desktop puts the group name and its force
     * last among the strings.
     */
    @Test
    void liveForcesShowAsArrowsCentreInfoRowsAndArrowTooltip() {
        game.select();
        try {
            game.tick(2);
            GuiGraphics hud = game.frame();
            assertTrue(hud.strings.containsAll(List.of("Gravity: 12,262.50 N", "Lift: 10,000.00 N", "Levitation: — N", "Propulsion: 1,800.00 N")), hud.strings::toString);
            assertTrue(hud.blits.contains(SimGUITextures.DIAGRAM_ICON_COM.location));
            int[] arrow = find(hud.image(), 0xFF000000 | ForceGroups.GRAVITY.get().color());
            game.press(GLFW.GLFW_KEY_H);
            game.mc.mouseMove(arrow[0], arrow[1]);
            List<String> strings = game.frame().strings;
            assertEquals(List.of("Gravity", "Force: 12,262.50 N"), strings.subList(strings.size() - 2, strings.size()));
        } finally {
            game.press(GLFW.GLFW_KEY_ESCAPE);
            game.select();
        }
    }

    /** A pixel of the colour in the window's preview area (below the toolbar, above the footer with 4 rows). */
    private static int[] find(BufferedImage image, int color) {
        // Scans the rows top-down and returns the first match; fail throws, so nothing is returned
        // when no pixel matches.
        DiagramWindow window = game.window();
        for (int y = window.y + 37; y < window.y + window.h - 65; y++)
            for (int x = window.x + 3; x < window.x + window.w - 3; x++)
                if (image.getRGB(x, y) == color) return new int[] {x, y};
        return fail("No arrow drawn");
    }

    /**
     * Tooltip lines are drawn last, so they form the tail of the strings.
     */
    private static void assertHover(String row, String... tooltip) {
        List<String> strings = game.frame().strings;
        assertTrue(strings.contains(row), () -> row + " not in " + strings);
        assertEquals(List.of(tooltip), strings.subList(strings.size() - tooltip.length, strings.size()));
    }

    /**
     * Setting the screen directly opens the desktop before any tick, so Lift is still waiting for
     * data, and Levitation gets no values at all. A reply with a non-empty status marks the row
     * with " *" and says the data may be incomplete. A tracker flagged true makes forces
     * unavailable within 10 ticks.
     */
    @Test
    void infoRowsAndGroupTooltipsTellWaitingValueMissingStalePartialAndUnavailable() throws ReflectiveOperationException {
        game.select();
        try {
            game.mc.setScreen(new DiagramDesktopScreen());
            // over the Lift button, then the Levitation button
            int x = game.window().x, y = game.window().y;
            game.mc.mouseMove(x + 30, y + 22);
            assertHover("Lift: — N", "Lift", "Waiting for force data");
            game.tick(2);
            assertHover("Lift: 10,000.00 N", "Lift", "Force: 10,000.00 N");
            game.mc.mouseMove(x + 52, y + 22);
            assertHover("Levitation: — N", "Levitation", "No values received for this group");
            game.mc.mouseMove(x + 30, y + 22);
            makeStale("forceReceived");
            assertHover("Lift: — N", "Lift", "Force data is outdated");
            int lift = 0xFF000000 | ForceGroups.LIFT.get().color();
            game.window().acceptForces(new Reply(TestGame.SHIP, 0, "Pfeile begrenzt", 2.5, 1.2, 3.5, List.of(new Arrow("Lift", lift, 1, 3, 1, 0, 6000, 0))));
            assertHover("Lift: 6,000.00 N *", "Lift", "Force: 6,000.00 N", "Received data only; may be incomplete");
            game.ship.setMassTracker(new MassData(1250, CENTER, true));
            game.tick(10);
            assertHover("Lift: — N", "Lift", "Force data currently unavailable");
        } finally {
            game.ship.setMassTracker(new MassData(1250, CENTER, false));
            game.press(GLFW.GLFW_KEY_ESCAPE);
            game.select();
        }
    }

    @Test
    void clientsRequestInTurnOnePerTickAtTheirDelays() throws ReflectiveOperationException {
        // A second, smaller structure. Looking at it and then at the ship, with a select each
        // time, gives two windows.
        ServerSubLevel glider = game.container().add(UUID.randomUUID(), "Glider", new BoundingBox3i(0, 0, 0, 2, 1, 2),
                new Pose3d(new Vector3d(-1.5, 74, -10), new Quaterniond()), new MassData(300, new Vector3d(1.5, 1, 1.5), false));
        game.tick(1);
        game.mc.player.lookAt(new Vec3(0, 75, -8.5));
        game.select();
        game.lookAtShip();
        game.select();
        try {
            // The second pass turns economy on, and the expected gaps double: mass from 5 to 10
            // ticks, forces from 10 to 20.
            for (int economy = 1; economy <= 2; economy++) {
                if (economy == 2) DiagramSettings.toggleEconomy();
                game.tick(25);
                List<DiagramWindow> windows = List.copyOf(DiagramHud.WINDOWS.values());
                assertEquals(2, windows.size());
                Field[] fields = {field("massReceived"), field("forceReceived")};
                long[][] last = new long[2][2];
                for (int kind = 0; kind < 2; kind++)
                    for (int window = 0; window < 2; window++) last[kind][window] = fields[kind].getLong(windows.get(window));
                List<List<int[]>> events = List.of(new ArrayList<>(), new ArrayList<>());
                for (int tick = 0; tick < 80; tick++) {
                    game.tick(1);
                    for (int kind = 0; kind < 2; kind++)
                        for (int window = 0; window < 2; window++) {
                            // A receive time that changed during the tick counts as one reply for
                            // that window and kind.
                            long received = fields[kind].getLong(windows.get(window));
                            if (received != last[kind][window]) events.get(kind).add(new int[] {tick, window});
                            last[kind][window] = received;
                        }
                }
                // In 80 ticks, forces at a 20-tick gap give four replies, the fewest
                // assertTakeTurns accepts.
                assertTakeTurns(events.get(0), 5 * economy);
                assertTakeTurns(events.get(1), 10 * economy);
            }
        } finally {
            // Turns economy off again, deselects both windows and removes the glider.
            if (DiagramSettings.economy()) DiagramSettings.toggleEconomy();
            game.select();
            game.mc.player.lookAt(new Vec3(0, 75, -8.5));
            game.select();
            game.lookAtShip();
            glider.markRemoved();
        }
    }

    /** Replies (one per request) come at the given gap in ticks, alternating between the two windows. */
    private static void assertTakeTurns(List<int[]> events, int gap) {
        // Four replies give three gaps to check.
        assertTrue(events.size() >= 4);
        for (int i = 1; i < events.size(); i++) {
            assertEquals(gap, events.get(i)[0] - events.get(i - 1)[0]);
            assertNotEquals(events.get(i)[1], events.get(i - 1)[1]);
        }
    }

    /**
     * At most one request is answered every two ticks. Request 1 is answered; request 2 in the
     * same tick and request 3 one tick later are not. Request 4, two ticks after request 1, is
     * answered with NaN for an unknown id. Without goggles, request 5 gets no reply.
     */
    @Test
    void massServerAnswersOnlyGogglesWearersAtMostEveryTwoTicks() {
        List<MassReply> replies = new ArrayList<>();
        UUID unknown = UUID.randomUUID();
        game.press(GLFW.GLFW_KEY_R);
        try {
            game.tick(2);
            DiagramNetwork.receiver = replies::add;
            PacketDistributor.sendToServer(new MassRequest(TestGame.SHIP, 1));
            PacketDistributor.sendToServer(new MassRequest(TestGame.SHIP, 2));
            game.tick(1);
            DiagramNetwork.receiver = replies::add;
            PacketDistributor.sendToServer(new MassRequest(TestGame.SHIP, 3));
            game.tick(1);
            DiagramNetwork.receiver = replies::add;
            PacketDistributor.sendToServer(new MassRequest(unknown, 4));
            game.wear(false);
            game.tick(2);
            DiagramNetwork.receiver = replies::add;
            PacketDistributor.sendToServer(new MassRequest(TestGame.SHIP, 5));
            assertEquals(List.of(new MassReply(TestGame.SHIP, 1, 1250), new MassReply(unknown, 4, Double.NaN)), replies);
        } finally {
            game.wear(true);
            game.press(GLFW.GLFW_KEY_R);
        }
    }

    private static void assertArrow(Arrow arrow, String name, ForceGroup group, double... pointAndForce) {
        assertEquals(name, arrow.name());
        assertEquals(0xFF000000 | group.color(), arrow.color());
        assertArrayEquals(pointAndForce, new double[] {arrow.x(), arrow.y(), arrow.z(), arrow.fx(), arrow.fy(), arrow.fz()}, 1e-6);
    }

    /**
     * Tracking of individual queued forces is armed when the request arrives, and the reply comes
     * only after the next tick, which disarms it. None of the three added levitation forces
     * becomes an arrow: 0.001 N, a NaN component, an infinite point. The arrows are lift, lift and
     * propulsion in the forces' order, then gravity at the centre of mass with -1,250 × 9.81 N.
     */
    @Test
    void forceServerArmsTrackingAndAnswersAfterThePhysicsTickWithPointArrowsAndGravity() {
        List<Reply> replies = new ArrayList<>();
        ForceGroup levitation = ForceGroups.LEVITATION.get(), drag = ForceGroups.DRAG.get();
        game.forces.addAll(List.of(new TestGame.Force(levitation, new Vector3d(), new Vector3d(0, 0.001, 0)),
                new TestGame.Force(levitation, new Vector3d(), new Vector3d(Double.NaN, 0, 0)),
                new TestGame.Force(levitation, new Vector3d(Double.POSITIVE_INFINITY, 0, 0), new Vector3d(0, 100, 0))));
        game.press(GLFW.GLFW_KEY_R);
        try {
            game.tick(4);
            DiagramForceNetwork.receiver = replies::add;
            DiagramForceServer.request(player(), new Request(TestGame.SHIP, 7));
            assertTrue(game.ship.isTrackingIndividualQueuedForces());
            assertTrue(replies.isEmpty());
            game.tick(1);
            assertFalse(game.ship.isTrackingIndividualQueuedForces());
            assertEquals(1, replies.size());
            Reply reply = replies.get(0);
            assertEquals(7, reply.token());
            assertEquals("", reply.status());
            assertArrayEquals(new double[] {2.5, 1.2, 3.5}, new double[] {reply.cx(), reply.cy(), reply.cz()});
            assertEquals(4, reply.arrows().size());
            assertArrow(reply.arrows().get(0), "Lift", ForceGroups.LIFT.get(), 1, 3, 1, 0, 6000, 0);
            assertArrow(reply.arrows().get(1), "Lift", ForceGroups.LIFT.get(), 4, 3, 6, 0, 4000, 0);
            assertArrow(reply.arrows().get(2), "Propulsion", ForceGroups.PROPULSION.get(), 2.5, 1, 0, 0, 0, 1800);
            assertArrow(reply.arrows().get(3), "Gravity", ForceGroups.GRAVITY.get(), 2.5, 1.2, 3.5, 0, -1250 * 9.81, 0);

            // With 130 more forces, the reply is cut to 128 arrows with a non-empty status, and
            // gravity is still last. These 3 ticks plus the 1 above keep the two requests four
            // ticks apart.
            for (int i = 0; i < 130; i++) game.forces.add(new TestGame.Force(drag, new Vector3d(), new Vector3d(1, 0, 0)));
            game.tick(3);
            DiagramForceNetwork.receiver = replies::add;
            DiagramForceServer.request(player(), new Request(TestGame.SHIP, 8));
            game.tick(1);
            reply = replies.get(1);
            assertEquals("Pfeile begrenzt", reply.status());
            assertEquals(128, reply.arrows().size());
            assertEquals("Gravity", reply.arrows().get(127).name());
        } finally {
            // Drops every force this test added, keeping the first three.
            game.forces.subList(3, game.forces.size()).clear();
            // past the server's throttle, so the client's next request is answered
            game.tick(4);
            game.press(GLFW.GLFW_KEY_R);
        }
    }

    /**
     * An unknown id is answered at once with a NaN centre and no arrows, and a second request in
     * the same tick is dropped. Three ticks later, the ship request arms nothing; at four ticks it
     * does. The level is then ticked by hand with only tickTime and the level tick event. After 39
     * such ticks there is still one reply; after 40 the timeout reply arrives and tracking is
     * disarmed.
     */
    @Test
    void forceServerAnswersUnknownAtOnceThrottlesToFourTicksAndTimesOutAfterFortyWithoutPhysics() {
        List<Reply> replies = new ArrayList<>();
        UUID unknown = UUID.randomUUID();
        ServerLevel level = game.server.getLevel(Level.OVERWORLD);
        game.press(GLFW.GLFW_KEY_R);
        try {
            game.tick(4);
            DiagramForceNetwork.receiver = replies::add;
            DiagramForceServer.request(player(), new Request(unknown, 1));
            DiagramForceServer.request(player(), new Request(unknown, 2));
            game.tick(3);
            DiagramForceNetwork.receiver = replies::add;
            DiagramForceServer.request(player(), new Request(TestGame.SHIP, 3));
            assertFalse(game.ship.isTrackingIndividualQueuedForces());
            game.tick(1);
            DiagramForceNetwork.receiver = replies::add;
            DiagramForceServer.request(player(), new Request(TestGame.SHIP, 4));
            assertTrue(game.ship.isTrackingIndividualQueuedForces());
            for (int tick = 1; tick <= 40; tick++) {
                assertEquals(1, replies.size());
                level.tickTime();
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            }
            double nan = Double.NaN;
            assertEquals(List.of(new Reply(unknown, 1, "Struktur nicht verfuegbar", nan, nan, nan, List.of()),
                    new Reply(TestGame.SHIP, 4, "Physik pausiert / keine Antwort", nan, nan, nan, List.of())), replies);
            assertFalse(game.ship.isTrackingIndividualQueuedForces());
        } finally {
            game.press(GLFW.GLFW_KEY_R);
        }
    }
}
