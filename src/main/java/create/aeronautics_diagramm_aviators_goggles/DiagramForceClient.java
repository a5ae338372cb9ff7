/*
 * Decides on each client tick which HUD windows should receive force data. It then requests that
 * data from the server one structure at a time and passes matching replies to the window. ACTIVE
 * tracks the window objects being served and PENDING tracks each request in flight; both are
 * cleared when the level changes. Requests go round-robin with a tick delay between them, and each
 * carries a fresh token that the reply must echo.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, value = Dist.CLIENT)
public final class DiagramForceClient {
    private record Pending(long token, long sent, DiagramWindow window) {}
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, DiagramWindow> ACTIVE = new HashMap<>();
    private static Object level; private static long sequence; private static int cursor; private static int delay;
    private DiagramForceClient() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ClientTickEvent.Post event) {
        update();
    }

    private static void update() {
        var mc = Minecraft.getInstance();
        DiagramForceNetwork.receiver = DiagramForceClient::receive;
        if (level != mc.level) { level = mc.level; PENDING.clear(); ACTIVE.clear(); delay = 0; cursor = 0; }
        var eligible = new LinkedHashMap<UUID, DiagramWindow>();
        for (var e : DiagramHud.WINDOWS.entrySet()) if (DiagramUpdatePolicy.forces(e.getKey(), e.getValue())) eligible.put(e.getKey(), e.getValue());
        int oldCount = ACTIVE.size();
        Iterator<Map.Entry<UUID, DiagramWindow>> activeIterator = ACTIVE.entrySet().iterator();
        while (activeIterator.hasNext()) {
            var entry = activeIterator.next();
            // The same id with a different window object counts as a change, so the old window's
            // forces are invalidated and its request is dropped.
            if (eligible.get(entry.getKey()) != entry.getValue()) {
                DiagramUpdatePolicy.invalidateForces(entry.getValue()); PENDING.remove(entry.getKey()); activeIterator.remove();
            }
        }
        for (var entry : eligible.entrySet()) if (ACTIVE.get(entry.getKey()) != entry.getValue()) {
            DiagramUpdatePolicy.invalidateForces(entry.getValue()); PENDING.remove(entry.getKey()); ACTIVE.put(entry.getKey(), entry.getValue());
        }
        if (oldCount != ACTIVE.size()) LogUtils.getLogger().debug("[DiagramUpdates] forces active windows: {}", ACTIVE.size());
        // A request older than 3 s is treated as lost, so that structure can be asked again.
        long now = System.nanoTime(); PENDING.entrySet().removeIf(e -> !eligible.containsKey(e.getKey()) || now - e.getValue().sent() > 3_000_000_000L);
        if (eligible.isEmpty()) { delay = 0; return; }
        if (delay > 0) { delay--; return; }
        var ids = new ArrayList<>(eligible.keySet());
        for (int i = 0; i < ids.size(); i++) {
            // floorMod keeps the index in range even if cursor wraps negative; with 3 ids, cursor
            // 4 picks index 1. Structures with a request in flight are skipped, so at most one
            // request goes out per tick.
            UUID id = ids.get(Math.floorMod(cursor++, ids.size()));
            if (PENDING.containsKey(id)) continue;
            long token = ++sequence; PENDING.put(id, new Pending(token, now, eligible.get(id)));
            PacketDistributor.sendToServer(new DiagramForceNetwork.Request(id, token)); delay = DiagramSettings.forceDelay(); return;
        }
    }

    private static void receive(DiagramForceNetwork.Reply reply) {
        var mc = Minecraft.getInstance(); if (level != mc.level) return;
        var pending = PENDING.get(reply.structure()); var window = DiagramHud.WINDOWS.get(reply.structure());
        // A reply is dropped when it comes from an earlier level, carries an old token, or targets
        // a window that was replaced or is no longer eligible.
        if (pending == null || pending.token() != reply.token() || window != pending.window()
                || ACTIVE.get(reply.structure()) != window
                || !DiagramUpdatePolicy.forces(reply.structure(), window)) return;
        PENDING.remove(reply.structure()); window.acceptForces(reply);
    }
}
