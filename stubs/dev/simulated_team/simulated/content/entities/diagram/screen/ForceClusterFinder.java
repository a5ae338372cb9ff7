// Stand-in for Simulated's force clustering: nearby point forces merge into one summed force at their force-weighted place.
package dev.simulated_team.simulated.content.entities.diagram.screen;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public final class ForceClusterFinder {
    /** Forces whose points lie closer than this, in blocks, to a cluster join it. */
    private static final double MERGE_DISTANCE = 1.5;

    private ForceClusterFinder() {
    }

    public record Cluster(Vector3d pos, Vector3d force) {
    }

    public static List<Cluster> getMergedClusters(List<QueuedForceGroup.PointForce> forces) {
        List<Cluster> clusters = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        for (QueuedForceGroup.PointForce force : forces) {
            double weight = force.force().length();
            int index = 0;
            while (index < clusters.size() && clusters.get(index).pos().distance(force.point()) >= MERGE_DISTANCE) index++;
            if (index == clusters.size()) {
                clusters.add(new Cluster(new Vector3d(force.point()), new Vector3d(force.force())));
                weights.add(weight);
                continue;
            }
            Cluster cluster = clusters.get(index);
            double total = weights.get(index) + weight;
            if (total > 0) cluster.pos().mul(weights.get(index) / total).add(new Vector3d(force.point()).mul(weight / total));
            cluster.force().add(force.force());
            weights.set(index, total);
        }
        return clusters;
    }

    public static List<Cluster> passThrough(List<QueuedForceGroup.PointForce> forces) {
        List<Cluster> clusters = new ArrayList<>();
        for (QueuedForceGroup.PointForce force : forces)
            clusters.add(new Cluster(new Vector3d(force.point()), new Vector3d(force.force())));
        return clusters;
    }
}
