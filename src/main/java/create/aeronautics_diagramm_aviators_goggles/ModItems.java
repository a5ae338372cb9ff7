/*
 * Registers the mod's one item, the diagram goggles, in a deferred item register under the mod's
 * id, with stacks limited to one.
 */
package create.aeronautics_diagramm_aviators_goggles;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(DiagramGogglesMod.MOD_ID);

    public static final DeferredItem<DiagramGogglesItem> DIAGRAM_AVIATORS_GOGGLES =
            ITEMS.register("diagram_aviators_goggles", () ->
                    new DiagramGogglesItem(new Item.Properties().stacksTo(1)));

    private ModItems() {}
}
