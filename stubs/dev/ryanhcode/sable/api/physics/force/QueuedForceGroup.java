// Stand-in for Sable's queued forces of one group: point impulses of a substep, recorded while the structure tracks them.
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class QueuedForceGroup {
    public record PointForce(Vector3dc point, Vector3dc force) {
    }

    private final ServerSubLevel owner;
    private final List<PointForce> recorded = new ArrayList<>();

    public QueuedForceGroup(ServerSubLevel owner) {
        this.owner = owner;
    }

    /** Applies an impulse at a point; it is recorded only while the structure tracks individual queued forces. */
    public void applyAndRecordPointForce(Vector3dc point, Vector3dc impulse) {
        if (owner.isTrackingIndividualQueuedForces()) recorded.add(new PointForce(new Vector3d(point), new Vector3d(impulse)));
    }

    public List<PointForce> getRecordedPointForces() {
        return recorded;
    }

    public void clearRecorded() {
        recorded.clear();
    }
}
