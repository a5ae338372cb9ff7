package example;

import create.aeronautics_diagramm_aviators_goggles.DiagramText;
import create.aeronautics_diagramm_aviators_goggles.ModItems;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Plays the host's part once: a world with one flying structure, the player in the goggles looking
 * at it, SELECT, ticks until its mass and forces arrive, then the HUD and the edit desktop as PNGs.
 */
public final class DiagramGogglesExample {
    public static void main(String[] args) throws Exception {
        Path out = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "target/example"));
        // A new game folder and world each run, so no selection or layout from an earlier run comes back.
        Minecraft mc = new Minecraft(Files.createTempDirectory("diagram-goggles-game"));
        IntegratedServer server = new IntegratedServer(Files.createTempDirectory("diagram-goggles-world"));

        // A 5 x 3 x 7 block airship of 1,250 kg, 10 blocks up, with two lift rotors and a propeller.
        ServerSubLevel ship = SubLevelContainer.getContainer(server.getLevel(Level.OVERWORLD)).add(
                UUID.nameUUIDFromBytes("airship".getBytes()), "Airship", new BoundingBox3i(0, 0, 0, 4, 2, 6),
                new Pose3d(new Vector3d(-2.5, 74, 6), new Quaterniond().rotateY(Math.toRadians(20))),
                new MassData(1250, new Vector3d(2.5, 1.2, 3.5), false));
        mc.join(server, null, Level.OVERWORLD);
        ItemStack goggles = new ItemStack(ModItems.DIAGRAM_AVIATORS_GOGGLES.get());
        mc.player.setItemSlot(EquipmentSlot.HEAD, goggles);
        mc.getConnection().getServerPlayer().setItemSlot(EquipmentSlot.HEAD, goggles);
        mc.player.setPos(0, 64, 0);
        mc.player.lookAt(new Vec3(0, 75.5, 9.5));

        press(mc, GLFW.GLFW_KEY_Y);
        GuiGraphics hud = mc.renderFrame();
        for (int tick = 0; tick < 200 && !arrived(hud); tick++) {
            applyForces(ship, server.getLevel(Level.OVERWORLD));
            mc.tick();
            hud = mc.renderFrame();
        }
        hud.save(out.resolve("hud.png"));

        press(mc, GLFW.GLFW_KEY_H);
        mc.tick();
        mc.renderFrame().save(out.resolve("desktop.png"));

        // The window draws its title first; the mass line comes before the R and F buttons and the
        // info rows after them, each followed by its x.
        List<String> text = hud.strings;
        int reset = text.indexOf("R");
        System.out.println("Window: " + text.get(0));
        System.out.println(text.get(reset - 1));
        text.subList(reset + 2, text.size()).stream().filter(line -> !line.equals("x")).forEach(System.out::println);
        System.out.println("Frames saved: " + out.resolve("hud.png") + ", " + out.resolve("desktop.png"));
        System.exit(0);
    }

    private static void press(Minecraft mc, int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
        mc.tick();
    }

    /** Lift and propulsion in newtons, handed to physics as impulses of one substep. */
    private static void applyForces(ServerSubLevel ship, ServerLevel level) {
        double substep = 0.05 / SubLevelContainer.getContainer(level).getPhysicsSystem().getConfig().substepsPerTick;
        var lift = ship.getOrCreateQueuedForceGroup(ForceGroups.LIFT.get());
        lift.applyAndRecordPointForce(new Vector3d(1, 3, 1), new Vector3d(0, 6200, 0).mul(substep));
        lift.applyAndRecordPointForce(new Vector3d(4, 3, 6), new Vector3d(0, 6100, 0).mul(substep));
        ship.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get())
                .applyAndRecordPointForce(new Vector3d(2.5, 1, 0), new Vector3d(0, 0, 1800).mul(substep));
    }

    private static boolean arrived(GuiGraphics frame) {
        return !frame.strings.contains(DiagramText.text("mass.waiting"))
                && frame.strings.stream().anyMatch(line -> line.startsWith("Lift: ") && line.matches(".*\\d.*"));
    }
}
