// Stand-in for Create's BaseArmorItem: armour that names its own texture for the worn model.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

public class BaseArmorItem extends ArmorItem {
    private final ResourceLocation textureLoc;

    public BaseArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties, ResourceLocation textureLoc) {
        super(material, type, properties);
        this.textureLoc = textureLoc;
    }

    /** The worn layer texture, in the game's textures/models/armor/<name>_layer_1.png layout. */
    public ResourceLocation getArmorTexture() {
        return ResourceLocation.fromNamespaceAndPath(textureLoc.getNamespace(), "textures/models/armor/" + textureLoc.getPath() + "_layer_1.png");
    }
}
