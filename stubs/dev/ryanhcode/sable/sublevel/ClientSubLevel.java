// Stand-in for Sable's ClientSubLevel: the client's copy of a structure, drawn at its render pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(SubLevel source) {
        super(source.getUniqueId(), source.getName(), source.getPlot().getBoundingBox(), source.logicalPose());
    }

    /** Nothing moves between ticks here, so every partial tick sees the logical pose. */
    public Pose3d renderPose(float partialTick) {
        return logicalPose();
    }
}
