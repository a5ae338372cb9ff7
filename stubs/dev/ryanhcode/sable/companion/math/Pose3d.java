// Stand-in for Sable's pose: the rotation and position that carry structure coordinates into the world.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record Pose3d(Vector3d position, Quaterniond orientation) {
    public Vector3d transformPosition(Vector3d point) {
        return orientation.transform(point).add(position);
    }

    /** A world direction turned into structure coordinates. */
    public Vector3d transformNormalInverse(Vector3d normal) {
        return orientation.transformInverse(normal);
    }
}
