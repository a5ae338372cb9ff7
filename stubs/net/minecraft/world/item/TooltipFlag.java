// Stand-in for Minecraft's tooltip flag: normal or advanced tooltips.
package net.minecraft.world.item;

public enum TooltipFlag {
    NORMAL
}
