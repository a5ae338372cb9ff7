package create.aeronautics_diagramm_aviators_goggles;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Intersectiond;
import org.joml.Vector2d;

/**
 * The structures selected for diagram windows, per world/server and dimension. SELECT toggles
 * the structure the player looks at.
 */
@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, value = Dist.CLIENT)
public final class DiagramSelection {
    /**
     * How far along the view ray, in blocks, a structure can be picked.
     */
    private static final double REACH = 64.0;

    private static String scope;
    private static Map<UUID, String> selected = new LinkedHashMap<>();

    private DiagramSelection() {}

    /**
     * Structure ids to their default names, in selection order. Reread from the store whenever the
     * world, server or dimension changes.
     */
    static Map<UUID, String> selectedStructures() {
        String next = DiagramSelectionStore.scope(Minecraft.getInstance());
        if (!Objects.equals(scope, next)) {
            scope = next;
            selected = DiagramSelectionStore.read(next);
        }
        return selected;
    }

    static void deselect(UUID id) {
        if (selectedStructures().remove(id) != null) DiagramSelectionStore.save(scope, selected);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ignored) {
        Minecraft mc = Minecraft.getInstance();
        // Every pending click is consumed, as DiagramHud does for its keys; only clicks made in
        // a level, with no screen open and the goggles worn, toggle anything.
        while (DiagramKeys.SELECT.consumeClick()) {
            if (mc.level == null || mc.screen != null || !DiagramHud.wearing()) continue;
            SubLevel target = lookedAt(mc);
            // Looking at no structure leaves the selection as it is.
            if (target == null) continue;
            Map<UUID, String> structures = selectedStructures();
            UUID id = target.getUniqueId();
            if (structures.remove(id) == null) {
                String name = target.getName();
                structures.put(id, name == null || name.isBlank() ? "Structure " + id.toString().substring(0, 8) : name);
            }
            DiagramSelectionStore.save(scope, structures);
        }
    }

    /**
     * The nearest structure whose world bounding box the view ray meets within reach. A ray that
     * starts inside a box meets it at distance 0.
     */
    private static SubLevel lookedAt(Minecraft mc) {
        ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        if (container == null || mc.player == null) return null;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getLookAngle();
        SubLevel nearest = null;
        double nearestDistance = REACH;
        Vector2d hit = new Vector2d();
        for (SubLevel sub : container.getAllSubLevels()) {
            if (sub.isRemoved()) continue;
            BoundingBox3d box = sub.boundingBox();
            if (Intersectiond.intersectRayAab(eye.x(), eye.y(), eye.z(), look.x(), look.y(), look.z(),
                    box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(), hit)
                    && Math.max(0, hit.x) <= nearestDistance) {
                nearestDistance = Math.max(0, hit.x);
                nearest = sub;
            }
        }
        return nearest;
    }
}
