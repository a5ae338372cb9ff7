// Stand-in for Minecraft's integrated server: a world folder with dimensions ticked in process.
package net.minecraft.client.server;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class IntegratedServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public IntegratedServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id());
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Any dimension key gets a new level here, while Minecraft's server returns null for a
        // dimension it has not loaded.
        return levels.computeIfAbsent(dimension, ServerLevel::new);
    }

    /** Each dimension: the clock advances, physics runs, then the level's tick event. */
    public void tickServer() {
        for (ServerLevel level : levels.values()) {
            level.tickTime();
            SubLevelContainer.getContainer(level).getPhysicsSystem().tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }
}
