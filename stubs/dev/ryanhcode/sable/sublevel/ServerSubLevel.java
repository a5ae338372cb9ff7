// Stand-in for Sable's ServerSubLevel: mass, queued forces by group, and the players near enough to track it.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class ServerSubLevel extends SubLevel {
    /** Players within this many blocks of the structure's centre track it. */
    private static final double TRACKING_RANGE = 160.0;

    private final ServerLevel level;
    private final Object2ObjectMap<ForceGroup, QueuedForceGroup> queuedForceGroups = new Object2ObjectLinkedOpenHashMap<>();
    private MassData massTracker;
    private boolean trackingIndividualQueuedForces;

    public ServerSubLevel(ServerLevel level, UUID id, String name, BoundingBox3i plotBounds, Pose3d pose, MassData massTracker) {
        super(id, name, plotBounds, pose);
        this.level = level;
        this.massTracker = massTracker;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Set<UUID> getTrackingPlayers() {
        BoundingBox3d box = boundingBox();
        Vec3 centre = new Vec3((box.minX() + box.maxX()) / 2, (box.minY() + box.maxY()) / 2, (box.minZ() + box.maxZ()) / 2);
        return level.players().stream()
                .filter(player -> player.getEyePosition().distanceTo(centre) <= TRACKING_RANGE)
                .map(player -> player.getUUID()).collect(Collectors.toSet());
    }

    public MassData getMassTracker() {
        return massTracker;
    }

    public void setMassTracker(MassData massTracker) {
        this.massTracker = massTracker;
    }

    public boolean isTrackingIndividualQueuedForces() {
        return trackingIndividualQueuedForces;
    }

    public void enableIndividualQueuedForcesTracking(boolean enabled) {
        trackingIndividualQueuedForces = enabled;
    }

    public Object2ObjectMap<ForceGroup, QueuedForceGroup> getQueuedForceGroups() {
        return queuedForceGroups;
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queuedForceGroups.computeIfAbsent(group, ignored -> new QueuedForceGroup(this));
    }
}
