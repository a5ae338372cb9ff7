/*
 * Polls the server for the mass of structures whose diagram windows qualify under
 * DiagramUpdatePolicy.mass. Each tick it rebuilds the eligible set and resynchronises ACTIVE with
 * it, invalidating windows that appeared, vanished or were replaced. It then sends at most one
 * request, chosen round-robin. Each request carries a fresh token, and a reply is accepted only if
 * its token, window instance, level and eligibility still match the request. tick also installs
 * receive as the network reply handler.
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
import net.neoforged.neoforge.network.PacketDistributor;

final class DiagramMassClient {
    /**
     * Records the token, the nanoTime of sending, and the window instance the request was made
     * for.
     */
    private record Pending(long token, long sent, DiagramWindow window) {}
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, DiagramWindow> ACTIVE = new HashMap<>();
    /**
     * level is compared by reference. sequence only grows, so each token is unique. cursor drives
     * the round-robin. delay counts the ticks left before the next request.
     */
    private static Object level; private static long sequence; private static int cursor; private static int delay;
    private DiagramMassClient() {}

    static void tick() {
        Minecraft mc = Minecraft.getInstance(); DiagramNetwork.receiver = DiagramMassClient::receive;
        if (level != mc.level) { level = mc.level; PENDING.clear(); ACTIVE.clear(); delay = 0; cursor = 0; }
        LinkedHashMap<UUID, DiagramWindow> eligible = new LinkedHashMap<>();
        for (Map.Entry<UUID, DiagramWindow> entry : DiagramHud.WINDOWS.entrySet()) if (DiagramUpdatePolicy.mass(entry.getKey(), entry.getValue())) eligible.put(entry.getKey(), entry.getValue());
        int oldCount = ACTIVE.size();
        // Invalidate immediately after a runtime change; otherwise a disappearing window could
        // let an old reply pass until the cyclic request index happened to reach it again.
        Iterator<Map.Entry<UUID, DiagramWindow>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, DiagramWindow> entry = iterator.next();
            // Drops an entry that is no longer eligible, or whose UUID now maps to a different
            // window instance.
            if (eligible.get(entry.getKey()) != entry.getValue()) {
                DiagramUpdatePolicy.invalidateMass(entry.getValue()); PENDING.remove(entry.getKey()); iterator.remove();
            }
        }
        for (Map.Entry<UUID, DiagramWindow> entry : eligible.entrySet()) {
            if (ACTIVE.get(entry.getKey()) != entry.getValue()) {
                DiagramUpdatePolicy.invalidateMass(entry.getValue());
                PENDING.remove(entry.getKey()); ACTIVE.put(entry.getKey(), entry.getValue());
            }
        }
        if (oldCount != ACTIVE.size()) {
            LogUtils.getLogger().debug("[DiagramUpdates] mass active windows: {}", ACTIVE.size());
        }
        // A request more than three seconds old is forgotten, so a lost reply cannot block its
        // structure indefinitely.
        long now=System.nanoTime(); PENDING.entrySet().removeIf(entry -> !eligible.containsKey(entry.getKey()) || now - entry.getValue().sent() > 3_000_000_000L);
        if (eligible.isEmpty()) { delay=0; return; } if (delay>0) { delay--; return; }
        ArrayList<UUID> ids=new ArrayList<>(eligible.keySet());
        // floorMod keeps the index in range even after cursor overflows to negative values. For
        // example, with three ids and cursor at 4, id 1 is tried first, then 2, then 0, and the
        // first one without a pending request is sent. When every id is pending, nothing is sent
        // and delay stays at zero.
        for(int i=0;i<ids.size();i++){ UUID id=ids.get(Math.floorMod(cursor++, ids.size())); if(PENDING.containsKey(id))continue;
            long token=++sequence; PENDING.put(id,new Pending(token,now,eligible.get(id)));
            PacketDistributor.sendToServer(new DiagramNetwork.MassRequest(id,token)); delay=DiagramSettings.massDelay(); break; }
    }

    private static void receive(DiagramNetwork.MassReply reply) {
        // Replies that arrive after a level change are ignored.
        Minecraft mc=Minecraft.getInstance(); if(level!=mc.level)return; Pending pending=PENDING.get(reply.structure());
        DiagramWindow window=DiagramHud.WINDOWS.get(reply.structure());
        // A stale token, a replaced window or a lost eligibility all discard the reply.
        if(pending!=null&&pending.token()==reply.token()&&window==pending.window()&&ACTIVE.get(reply.structure())==window&&DiagramUpdatePolicy.mass(reply.structure(),window)){
            PENDING.remove(reply.structure()); window.acceptMass(reply.mass());
        }
    }
}
