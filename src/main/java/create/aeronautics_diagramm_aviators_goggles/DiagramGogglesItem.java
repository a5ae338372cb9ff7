/*
 * A helmet-slot armour item that uses the Aeronautics aviator goggles material with its own
 * texture. Its tooltip gets extra lines from DiagramTooltipClient, added only in the client
 * distribution.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.simibubi.create.content.equipment.armor.BaseArmorItem;

import dev.eriksonn.aeronautics.index.AeroArmorMaterials;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.FMLEnvironment;

public class DiagramGogglesItem extends BaseArmorItem {

    public static final ArmorItem.Type TYPE = ArmorItem.Type.HELMET;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            DiagramGogglesMod.MOD_ID,
            "diagram_aviators_goggles"
    );

    public DiagramGogglesItem(Properties properties) {
        // The material comes from Aeronautics, so protection and durability follow the aviator
        // goggles. TEXTURE selects this mod's look.
        super(
                AeroArmorMaterials.AVIATORS_GOGGLES.asHolder(),
                TYPE,
                properties,
                TEXTURE
        );
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, tooltip, flag);

        // The dist check keeps the client-side tooltip helper from being reached in a
        // dedicated-server environment.
        if (FMLEnvironment.dist.isClient()) {
            DiagramTooltipClient.add(tooltip);
        }
    }
}
