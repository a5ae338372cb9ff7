/*
 * Registers the diagram goggles with the Simulated registrate's creative-tab bookkeeping during
 * common setup.
 */
package create.aeronautics_diagramm_aviators_goggles;

import dev.simulated_team.simulated.registrate.SimulatedRegistrate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Ordnet die Diagramm-Brille dem Aeronautics-Abschnitt der Simulated-Gruppe zu
 * und nimmt sie einmalig in deren Tab-Liste auf.
 */
@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD)
public final class DiagramCreativeTabs {
    private DiagramCreativeTabs() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Deferred with enqueueWork so that the shared static collections are changed on the main
        // thread, not in parallel setup.
        event.enqueueWork(() -> {
            DiagramGogglesItem goggles = ModItems.DIAGRAM_AVIATORS_GOGGLES.get();
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(goggles);
            ResourceLocation sectionId = ResourceLocation.fromNamespaceAndPath(
                    "aeronautics", "aeronautics");

            SimulatedRegistrate.ITEM_TO_SECTION.put(itemId, sectionId);
            // Compares the suppliers' items by identity, so the goggles go into the list at most
            // once, even if this work runs again.
            boolean alreadyAdded = SimulatedRegistrate.TAB_ITEMS.stream()
                    .anyMatch(supplier -> supplier.get() == goggles);
            if (!alreadyAdded) {
                SimulatedRegistrate.TAB_ITEMS.add(() -> goggles);
            }
        });
    }
}
