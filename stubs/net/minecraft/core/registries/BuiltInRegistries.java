// Stand-in for Minecraft's built-in registries: items, and the built-in creative tabs.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>();

    static {
        // Only two built-in tabs exist here, while Minecraft registers many more.
        for (var key : List.of(CreativeModeTabs.TOOLS_AND_UTILITIES, CreativeModeTabs.COMBAT))
            CREATIVE_MODE_TAB.register(key.location(), new CreativeModeTab());
    }

    private BuiltInRegistries() {
    }
}
