// Stand-in for Sable's mass data: a structure's mass and centre of mass, in structure coordinates.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {
    private final double mass;
    private final Vector3d centerOfMass;
    private final boolean invalid;

    public MassData(double mass, Vector3dc centerOfMass, boolean invalid) {
        this.mass = mass;
        this.centerOfMass = new Vector3d(centerOfMass);
        this.invalid = invalid;
    }

    public double getMass() {
        return mass;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
