/*
 * Mod entry point. The constructor registers the item registry, a network registration listener,
 * common setup and creative-tab filling on the mod event bus. During setup the goggles are
 * registered as goggles for Create. They are also listed in the vanilla Combat creative tab.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.simibubi.create.content.equipment.goggles.GogglesItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@Mod(DiagramGogglesMod.MOD_ID)
public class DiagramGogglesMod {

    public static final String MOD_ID =
            "createaeronauticsdiagrammaviatorsgoggles";

    public DiagramGogglesMod(IEventBus modEventBus) {
        // Items are registered on the mod bus in the constructor, before registries freeze;
        // ModItems.DIAGRAM_AVIATORS_GOGGLES is only valid after that.
        ModItems.ITEMS.register(modEventBus);
        modEventBus.addListener(DiagramNetwork::register);
        modEventBus.addListener(this::onCommonSetup);
        modEventBus.addListener(this::onBuildCreativeTab);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the call to the main thread, after parallel setup. The predicate
        // makes Create's goggle-wearing check also accept these goggles in the head slot.
        event.enqueueWork(() ->
                GogglesItem.addIsWearingPredicate(player ->
                        player.getItemBySlot(EquipmentSlot.HEAD)
                                .is(ModItems.DIAGRAM_AVIATORS_GOGGLES.get())
                )
        );
    }

    private void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The goggles are added only to the Combat tab; other tabs are left as they are.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(ModItems.DIAGRAM_AVIATORS_GOGGLES.get());
        }
    }
}
