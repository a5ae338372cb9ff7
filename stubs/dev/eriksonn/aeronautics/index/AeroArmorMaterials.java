// Stand-in for Aeronautics' armour materials: the aviators' goggles material entry.
package dev.eriksonn.aeronautics.index;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

public final class AeroArmorMaterials {
    public static final Entry AVIATORS_GOGGLES = new Entry(new Holder<>(new ArmorMaterial(ResourceLocation.fromNamespaceAndPath("aeronautics", "aviators_goggles"))));

    private AeroArmorMaterials() {
    }

    public record Entry(Holder<ArmorMaterial> asHolder) {
    }
}
