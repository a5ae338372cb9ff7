// Stand-in for Sable's physics system of a level: a tick hands the recorded forces to listeners, then starts the next tick's records.
package dev.ryanhcode.sable.physics;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

public class SubLevelPhysicsSystem {
    private final ServerLevel level;
    private final Config config = new Config();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * This stub's tick only posts the event and then clears recorded forces; unlike Sable's
     * physics, no queued impulse ever moves a structure.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(this));
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels())
            ((ServerSubLevel) subLevel).getQueuedForceGroups().values().forEach(QueuedForceGroup::clearRecorded);
    }

    public static class Config {
        public int substepsPerTick = 4;
    }
}
