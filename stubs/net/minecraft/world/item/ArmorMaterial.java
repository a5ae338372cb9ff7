// Stand-in for Minecraft's armour material: named only.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public record ArmorMaterial(ResourceLocation name) {
}
