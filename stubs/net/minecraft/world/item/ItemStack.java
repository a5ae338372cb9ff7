// Stand-in for Minecraft's ItemStack: one item kind.
package net.minecraft.world.item;

public record ItemStack(Item getItem) {
    public static final ItemStack EMPTY = new ItemStack(null);

    public boolean is(Item item) {
        return getItem != null && getItem == item;
    }
}
