package create.aeronautics_diagramm_aviators_goggles;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * The stand-in game with the mod loaded and a world holding one airship, the player in front of it
 * with the goggles on. Each test class runs in its own JVM, so one game per class.
 */
final class TestGame {
    static final UUID SHIP = UUID.fromString("00000000-0000-0000-0000-0000000a1e55");

    /** A point force in newtons on a group, applied each tick as the impulse of one substep. */
    record Force(ForceGroup group, Vector3d point, Vector3d newtons) {}

    final Path dir;
    final Minecraft mc;
    final IntegratedServer server;
    final ServerSubLevel ship;
    final List<Force> forces = new ArrayList<>(List.of(
            new Force(ForceGroups.LIFT.get(), new Vector3d(1, 3, 1), new Vector3d(0, 6000, 0)),
            new Force(ForceGroups.LIFT.get(), new Vector3d(4, 3, 6), new Vector3d(0, 4000, 0)),
            new Force(ForceGroups.PROPULSION.get(), new Vector3d(2.5, 1, 0), new Vector3d(0, 0, 1800))));

    TestGame(Path dir) {
        this.dir = dir;
        mc = new Minecraft(dir.resolve("game"));
        server = new IntegratedServer(dir.resolve("world"));
        ship = container().add(SHIP, "Airship", new BoundingBox3i(0, 0, 0, 4, 2, 6),
                new Pose3d(new Vector3d(-2.5, 74, 6), new Quaterniond()),
                new MassData(1250, new Vector3d(2.5, 1.2, 3.5), false));
        mc.join(server, null, Level.OVERWORLD);
        mc.player.setPos(0, 64, 0);
        lookAtShip();
        wear(true);
    }

    ServerSubLevelContainer container() {
        return SubLevelContainer.getContainer(server.getLevel(Level.OVERWORLD));
    }

    void lookAtShip() {
        mc.player.lookAt(new Vec3(0, 75.5, 9.5));
    }

    void wear(boolean on) {
        ItemStack stack = on ? new ItemStack(ModItems.DIAGRAM_AVIATORS_GOGGLES.get()) : ItemStack.EMPTY;
        mc.player.setItemSlot(EquipmentSlot.HEAD, stack);
        mc.getConnection().getServerPlayer().setItemSlot(EquipmentSlot.HEAD, stack);
    }

    void tick(int ticks) {
        double substep = 0.05 / container().getPhysicsSystem().getConfig().substepsPerTick;
        for (int i = 0; i < ticks; i++) {
            for (Force force : forces)
                ship.getOrCreateQueuedForceGroup(force.group()).applyAndRecordPointForce(force.point(), new Vector3d(force.newtons()).mul(substep));
            mc.tick();
        }
    }

    /** Presses and releases a key, then runs a tick. */
    void press(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
        tick(1);
    }

    void select() {
        press(GLFW.GLFW_KEY_Y);
    }

    void click(double x, double y) {
        mc.mouseClick(x, y, 0);
        mc.mouseRelease(x, y, 0);
    }

    GuiGraphics frame() {
        return mc.renderFrame();
    }

    DiagramWindow window() {
        return DiagramHud.WINDOWS.get(SHIP);
    }

    /**
     * Starts the game again in a new JVM on the same folders, runs one tick and returns one line per
     * open window: its name, x, y, w and h.
     */
    static List<String> restart(Path dir) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TestGame.class.getName(), dir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> lines = new String(process.getInputStream().readAllBytes()).lines().toList();
        if (process.waitFor() != 0) throw new IllegalStateException("The restarted game failed");
        return lines;
    }

    public static void main(String[] args) {
        TestGame game = new TestGame(Path.of(args[0]));
        game.tick(1);
        DiagramHud.WINDOWS.values().forEach(w -> System.out.println(w.name + " " + w.x + " " + w.y + " " + w.w + " " + w.h));
        System.exit(0);
    }
}
