// Stand-in for Minecraft's equipment slots: the head slot the goggles go in.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    HEAD
}
