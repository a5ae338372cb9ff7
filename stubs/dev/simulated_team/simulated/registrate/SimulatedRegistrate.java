// Stand-in for Simulated's registrate: the shared item-to-section map and the tab's item list.
package dev.simulated_team.simulated.registrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class SimulatedRegistrate {
    public static final Map<ResourceLocation, ResourceLocation> ITEM_TO_SECTION = new HashMap<>();
    public static final List<Supplier<Item>> TAB_ITEMS = new ArrayList<>();

    private SimulatedRegistrate() {
    }
}
