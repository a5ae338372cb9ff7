// Stand-in for Sable's plot: the block area a sub-level occupies in its own coordinates.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;

public class LevelPlot {
    private final BoundingBox3i boundingBox;

    public LevelPlot(BoundingBox3i boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox3i getBoundingBox() {
        return boundingBox;
    }
}
