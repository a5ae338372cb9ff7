// Stand-in for Sable's server container: the level's sub-levels and its physics system.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final SubLevelPhysicsSystem physicsSystem;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.physicsSystem = new SubLevelPhysicsSystem(level);
    }

    public ServerSubLevel add(UUID id, String name, BoundingBox3i plotBounds, Pose3d pose, MassData mass) {
        ServerSubLevel subLevel = new ServerSubLevel(level, id, name, plotBounds, pose, mass);
        subLevels.put(id, subLevel);
        return subLevel;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }
}
