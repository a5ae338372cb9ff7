/*
 * Decides whether a diagram window should request mass and force data for a sub-level, and clears
 * the window's received data so it is fetched again. It reads and writes the window's private
 * state by reflection, through field handles resolved once in a static block. A field that is
 * absent, inaccessible or of the wrong type makes a read return null and a write do nothing, and a
 * warning is logged once. Both request checks first require usable, which ties requests to the HUD
 * being shown, the goggles being worn and the sub-level still being present on the client.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

final class DiagramUpdatePolicy {
    /**
     * Holds only fields that existed and could be made accessible; any name missing from the map
     * counts as unavailable on every access.
     */
    private static final Map<String, Field> FIELDS = new HashMap<>();
    /**
     * Guards the warning so that repeated failed accesses log only once.
     */
    private static boolean warned;
    static {
        // Window fields are accessed reflectively; missing ones fall back to conservative behavior.
        for (String n : new String[]{"displayMode", "hiddenColors", "hiddenInfoColors",
                "massReceived", "forceReceived", "forceData"}) {
            try {
                Field f = DiagramWindow.class.getDeclaredField(n);
                if (f.trySetAccessible()) FIELDS.put(n, f);
            } catch (NoSuchFieldException | RuntimeException ignored) {}
        }
    }
    private DiagramUpdatePolicy() {}

    private static void warn() {
        if (!warned) {
            warned = true;
            LogUtils.getLogger().warn("[DiagramUpdatePolicy] A window field is unavailable; using conservative update behavior");
        }
    }

    private static Object read(DiagramWindow w, String name) {
        try {
            Field f = FIELDS.get(name);
            if (f == null) { warn(); return null; }
            return f.get(w);
        } catch (IllegalAccessException | RuntimeException ignored) { warn(); return null; }
    }

    private static int mode(DiagramWindow w) {
        Object value = read(w, "displayMode");
        // An unreadable mode counts as 0.
        return value instanceof Integer i ? i : 0;
    }

    private static boolean hidden(DiagramWindow w, String field, int color) {
        Object value = read(w, field);
        // An unreadable set counts as nothing hidden.
        return value instanceof Set<?> colors && colors.contains(color);
    }

    private static boolean usable(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getConnection() == null || !DiagramHud.visible
                || !DiagramHud.wearing() || mc.options.hideGui
                || (mc.screen != null && !(mc.screen instanceof DiagramDesktopScreen)))
            return false;
        ClientSubLevelContainer c = SubLevelContainer.getContainer(mc.level);
        SubLevel s = c == null ? null : c.getSubLevel(id);
        return s instanceof ClientSubLevel cs && !cs.isRemoved();
    }

    /** Mass data is not requested in mode 2. */
    static boolean mass(UUID id, DiagramWindow w) { return usable(id) && mode(w) != 2; }

    /** Force data is requested only if the center or at least one unhidden force group is shown. */
    static boolean forces(UUID id, DiagramWindow w) {
        if (!usable(id)) return false;
        int mode = mode(w);
        if (mode == 2) return false;
        // In mode 0 with the center shown, force data is needed whatever the force groups are.
        if (mode == 0 && w.showCenter) return true;
        if (!w.showForces) return false;
        for (ForceGroup g : ForceGroups.REGISTRY) {
            // Group colors get full alpha before lookup, so a group color 0x3366CC is looked up as
            // 0xFF3366CC.
            int color = 0xFF000000 | g.color();
            // A group counts when it is not in hiddenColors and, outside mode 0, is also not in
            // hiddenInfoColors. The first such group is enough.
            if (!hidden(w, "hiddenColors", color) && (mode == 0 || !hidden(w, "hiddenInfoColors", color)))
                return true;
        }
        return false;
    }

    private static void write(DiagramWindow w, String name, Object value) {
        try {
            Field f = FIELDS.get(name);
            if (f == null) { warn(); return; }
            f.set(w, value);
        } catch (IllegalAccessException | RuntimeException ignored) { warn(); }
    }

    static void invalidateMass(DiagramWindow w) {
        write(w, "massReceived", 0L);
    }

    static void invalidateForces(DiagramWindow w) {
        write(w, "forceReceived", 0L);
        write(w, "forceData", null);
    }
}
