/*
 * Collects, for players wearing the goggles, the forces acting on a physics sub-level and sends
 * them back as arrows. request checks and rate-limits a player's ask and stores a Ticket under the
 * sub-level. It also turns on per-force recording, keeping the previous setting in ARMED. After
 * the next physics tick of that level, post reads the recorded point forces and adds a gravity
 * arrow at the centre of mass. It answers every ticket, then restores the recording flag. cleanup
 * runs each server level tick; it times out tickets that post never answered and restores the flag
 * for sub-levels left with none.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.slf4j.Logger;

@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID)
public final class DiagramForceServer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * tick is the game time when the request was accepted; cleanup uses it to time the ticket out.
     */
    private record Ticket(
            ServerPlayer player,
            DiagramForceNetwork.Request request,
            long tick
    ) {
    }

    /**
     * Open requests per sub-level, keyed by player UUID, so a newer request from the same player
     * replaces the older one.
     */
    private static final Map<ServerSubLevel, Map<UUID, Ticket>> PENDING =
            new HashMap<>();

    // Tracking state of each sub-level before it was switched on, restored afterwards
    private static final Map<ServerSubLevel, Boolean> ARMED =
            new HashMap<>();

    /**
     * Last accepted request time per player, used for rate-limiting. As a WeakHashMap, an entry
     * can be dropped once the player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> LAST =
            new WeakHashMap<>();

    /**
     * Last time the per-structure diagnostic line was logged, so logging happens at most once per
     * 100 ticks for each sub-level.
     */
    private static final Map<ServerSubLevel, Long> LAST_LOG =
            new WeakHashMap<>();

    /**
     * Checked both when a request arrives and again before each reply. A player who took off the
     * goggles, changed dimension or stopped tracking the sub-level in between gets nothing.
     */
    private static boolean allowed(ServerSubLevel sub, ServerPlayer player) {
        return !sub.isRemoved()
                && player.level() == sub.getLevel()
                && player.getItemBySlot(EquipmentSlot.HEAD)
                .is(ModItems.DIAGRAM_AVIATORS_GOGGLES.get())
                && sub.getTrackingPlayers().contains(player.getUUID());
    }

    static void request(
            ServerPlayer player,
            DiagramForceNetwork.Request request
    ) {
        long now = player.serverLevel().getGameTime();
        Long last = LAST.get(player);
        // Requests less than 4 ticks after the last accepted one are dropped silently; for
        // example, with last = 100, a request at 102 is ignored but one at 104 passes. A clock
        // that went backwards (now < last) is let through.
        if (last != null && now >= last && now - last < 4L)
            return;
        LAST.put(player, now);

        SubLevelContainer container = SubLevelContainer.getContainer(player.level());
        SubLevel found = container == null ? null : container.getSubLevel(request.structure());

        // An unknown, non-server or disallowed structure is answered at once with NaN coordinates
        // and no arrows, instead of being queued.
        if (!(found instanceof ServerSubLevel sub) || !allowed(sub, player)) {
            send(player, request, "Struktur nicht verfuegbar",
                    Double.NaN, Double.NaN, Double.NaN, List.of());
            return;
        }

        PENDING.computeIfAbsent(sub, ignored -> new HashMap<>())
                .put(player.getUUID(), new Ticket(player, request, now));

        // The original tracking flag is stored only on the first request. Otherwise a second
        // request would record the already-forced true and never restore the real value.
        if (!ARMED.containsKey(sub)) {
            ARMED.put(sub, sub.isTrackingIndividualQueuedForces());
            sub.enableIndividualQueuedForcesTracking(true);
        }
    }

    @SubscribeEvent
    public static void post(ForgeSablePostPhysicsTickEvent event) {
        ServerLevel level = event.getPhysicsSystem().getLevel();

        // The key set is copied because entries are removed from ARMED inside the loop.
        for (ServerSubLevel sub : new ArrayList<>(ARMED.keySet())) {
            if (sub.getLevel() != level) continue;
            // Each armed sub-level is processed once and taken out of both maps, so a new request
            // is needed for the next snapshot.
            boolean previous = ARMED.remove(sub);
            Map<UUID, Ticket> tickets = PENDING.remove(sub);

            // The finally block restores the tracking flag even on the early continues and on
            // exceptions.
            try {
                if (tickets == null || sub.isRemoved())
                    continue;

                MassData mass = sub.getMassTracker();

                // Without valid mass data there is no centre of mass to anchor arrows on, so
                // allowed players get an error status and NaN coordinates.
                if (mass == null || mass.isInvalid()) {
                    for (Ticket ticket : tickets.values())
                        if (allowed(sub, ticket.player()))
                            send(ticket.player(), ticket.request(),
                                    "Physikdaten fehlen", Double.NaN, Double.NaN, Double.NaN, List.of());
                    continue;
                }

                Vector3d center = new Vector3d(mass.getCenterOfMass());
                List<DiagramForceNetwork.Arrow> result = new ArrayList<>();
                boolean truncated = false;
                // Physics runs at 0.05 s per tick split into substeps; with 4 substeps, dt =
                // 0.0125 s. A substep count below 1 is treated as 1.
                double dt = 0.05 / Math.max(1, event.getPhysicsSystem().getConfig().substepsPerTick);
                int totalPointForces = 0;
                int invalidPointForces = 0;
                StringBuilder groupCounts = new StringBuilder();
                Object2ObjectMap<ForceGroup, QueuedForceGroup> groups =
                        sub.getQueuedForceGroups();

                if (groups != null) {
                    for (var entry : groups.entrySet()) {
                        ForceGroup group = entry.getKey();
                        QueuedForceGroup recorder = entry.getValue();
                        if (group == null || recorder == null) continue;

                        var forces = recorder.getRecordedPointForces();
                        String name = group.name().getString();

                        // Names are cut to 128 characters, because the reply codec writes arrow
                        // names with a 128-character limit.
                        if (name.length() > 128)
                            name = name.substring(0, 128);

                        int count = forces == null ? 0 : forces.size();
                        totalPointForces += count;
                        if (groupCounts.length() > 0) groupCounts.append(", ");
                        groupCounts.append(name).append('=').append(count);

                        if (forces == null)
                            continue;

                        for (QueuedForceGroup.PointForce pointForce : forces) {
                            // At most 127 point arrows are kept, leaving room for the gravity
                            // arrow so the total stays within the decoder's 128 limit. Extra
                            // forces are still counted, but only set the truncated flag.
                            if (result.size() >= 127) {
                                truncated = true;
                                continue;
                            }

                            Vector3d impulse = new Vector3d(pointForce.force());
                            Vector3d point = new Vector3d(pointForce.point());
                            // The recorded value is treated as an impulse over one substep, and
                            // dividing by dt turns it into a force; for example, 0.5 / 0.0125 =
                            // 40.
                            Vector3d force = impulse.div(dt);

                            // Non-finite values and forces with squared length below 1e-4 (a
                            // magnitude under 0.01) are skipped and counted as rejected.
                            if (!force.isFinite()
                                    || !point.isFinite()
                                    || force.lengthSquared() < 1.0e-4) {
                                invalidPointForces++;
                                continue;
                            }

                            // The group colour is ORed with 0xff000000, so the arrow is always
                            // fully opaque.
                            result.add(new DiagramForceNetwork.Arrow(
                                    name,
                                    0xff000000 | group.color(),
                                    point.x,
                                    point.y,
                                    point.z,
                                    force.x,
                                    force.y,
                                    force.z
                            ));
                        }
                    }
                }

                int pointArrowCount = result.size();
                // The dimension's gravity vector is rotated into the sub-level's local frame and
                // scaled by mass, giving the weight force. It is drawn at the centre of mass.
                Vector3d gravity = sub.logicalPose().transformNormalInverse(
                        DimensionPhysicsData.getGravity(level)
                ).mul(mass.getMass());

                ForceGroup gravityGroup = ForceGroups.GRAVITY.get();
                if (gravity.isFinite() && gravity.lengthSquared() > 1.0e-4) {
                    String name = gravityGroup.name().getString();

                    if (name.length() > 128)
                        name = name.substring(0, 128);

                    result.add(new DiagramForceNetwork.Arrow(
                            name,
                            0xff000000 | gravityGroup.color(),
                            center.x,
                            center.y,
                            center.z,
                            gravity.x,
                            gravity.y,
                            gravity.z
                    ));
                }

                long now = level.getGameTime();
                Long lastLog = LAST_LOG.get(sub);
                // A missing or 100-tick-old entry triggers a log line; now < lastLog also does, so
                // a reset game clock does not stop logging.
                if (lastLog == null || now - lastLog >= 100L || now < lastLog) {
                    LAST_LOG.put(sub, now);
                    LOGGER.info(
                            "[DiagramForces] structure={} queuedGroups={} recorded={} rejected={} pointArrows={} totalArrows={} limited={} groups=[{}]",
                            sub.getUniqueId(),
                            groups == null ? "null" : Integer.toString(groups.size()),
                            totalPointForces,
                            invalidPointForces,
                            pointArrowCount,
                            result.size(),
                            truncated,
                            groupCounts
                    );
                }

                // Every allowed ticket holder gets the same snapshot. The status is empty unless
                // arrows were cut, and the centre of mass is sent as the reply's coordinates.
                for (Ticket ticket : tickets.values())
                    if (allowed(sub, ticket.player()))
                        send(
                                ticket.player(),
                                ticket.request(),
                                truncated ? "Pfeile begrenzt" : "",
                                center.x,
                                center.y,
                                center.z,
                                List.copyOf(result)
                        );
            } finally {
                // The flag saved on the first request is restored.
                sub.enableIndividualQueuedForcesTracking(previous);
            }
        }
    }

    @SubscribeEvent
    public static void cleanup(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide())
            return;

        // An explicit iterator is used so that entries can be removed while walking PENDING.
        var iterator = PENDING.entrySet().iterator();

        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerSubLevel sub = entry.getKey();

            if (sub.getLevel() != event.getLevel())
                continue;

            long now = event.getLevel().getGameTime();
            // A ticket stays only while it is younger than 40 ticks and its player is still
            // allowed. Expired tickets are answered with a timeout status if the player may still
            // see the structure; otherwise they are just dropped.
            entry.getValue().values().removeIf(ticket -> {
                if (now - ticket.tick() < 40L
                        && allowed(sub, ticket.player()))
                    return false;

                if (allowed(sub, ticket.player()))
                    send(ticket.player(), ticket.request(),
                            "Physik pausiert / keine Antwort",
                            Double.NaN, Double.NaN, Double.NaN, List.of());

                return true;
            });

            // Once a sub-level has no tickets left or has been removed, its tracking flag is
            // restored here. Without this, a sub-level that post never handled would keep
            // recording forever.
            if (entry.getValue().isEmpty() || sub.isRemoved()) {
                Boolean old = ARMED.remove(sub);
                if (old != null)
                    sub.enableIndividualQueuedForcesTracking(old);
                iterator.remove();
            }
        }
    }

    private static void send(
            ServerPlayer player,
            DiagramForceNetwork.Request request,
            String status,
            double x,
            double y,
            double z,
            List<DiagramForceNetwork.Arrow> arrows
    ) {
        // Each reply echoes the request's structure UUID and token.
        PacketDistributor.sendToPlayer(
                player,
                new DiagramForceNetwork.Reply(
                        request.structure(),
                        request.token(),
                        status,
                        x,
                        y,
                        z,
                        arrows
                )
        );
    }
}
