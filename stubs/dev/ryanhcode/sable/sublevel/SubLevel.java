// Stand-in for Sable's SubLevel: a flying structure with an id, a name, a plot of blocks and a pose in the world.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import org.joml.Vector3d;

public abstract class SubLevel {
    private final UUID id;
    private final String name;
    private final LevelPlot plot;
    private final Pose3d pose;
    private boolean removed;

    protected SubLevel(UUID id, String name, BoundingBox3i plotBounds, Pose3d pose) {
        this.id = id;
        this.name = name;
        this.plot = new LevelPlot(plotBounds);
        this.pose = pose;
    }

    public UUID getUniqueId() {
        return id;
    }

    /** The structure's given name, or null. */
    public String getName() {
        return name;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    /** World-space bounds: the corners of the plot's blocks carried into the world by the logical pose. */
    public BoundingBox3d boundingBox() {
        BoundingBox3i box = plot.getBoundingBox();
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY), max = new Vector3d(Double.NEGATIVE_INFINITY);
        for (int corner = 0; corner < 8; corner++) {
            Vector3d point = pose.transformPosition(new Vector3d(
                    (corner & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (corner & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1));
            min.min(point);
            max.max(point);
        }
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }
}
