// Stand-in for Sable's force groups: the registry of kinds of force, gravity first.
package dev.ryanhcode.sable.api.physics.force;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ForceGroups {
    public static final Registry<ForceGroup> REGISTRY = new Registry<>();
    public static final Supplier<ForceGroup> GRAVITY = register("gravity", 0x3366CC, true);
    public static final Supplier<ForceGroup> LIFT = register("lift", 0x33AA55, true);
    public static final Supplier<ForceGroup> LEVITATION = register("levitation", 0x9955DD, true);
    public static final Supplier<ForceGroup> PROPULSION = register("propulsion", 0xDD6622, true);
    public static final Supplier<ForceGroup> DRAG = register("drag", 0x888888, false);

    private ForceGroups() {
    }

    private static Supplier<ForceGroup> register(String name, int color, boolean displayed) {
        ForceGroup group = REGISTRY.register(ResourceLocation.fromNamespaceAndPath("sable", name),
                new ForceGroup(Component.translatable("sable.force_group." + name), color, displayed));
        return () -> group;
    }
}
