// Stand-in for Sable's per-dimension physics data: the gravity vector.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public final class DimensionPhysicsData {
    private DimensionPhysicsData() {
    }

    /** A new vector each call, in blocks per second squared. */
    public static Vector3d getGravity(Level level) {
        return new Vector3d(0, -9.81, 0);
    }
}
