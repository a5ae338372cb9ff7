// Stand-in for Simulated's GUI textures: the diagram render target and the centre-of-mass icon, by place in their sheet.
package dev.simulated_team.simulated.index;

import net.minecraft.resources.ResourceLocation;

public enum SimGUITextures {
    DIAGRAM("diagram", 0, 0, 256, 192, 256, 256),
    DIAGRAM_ICON_COM("diagram_icons", 0, 0, 16, 16, 64, 64);

    public final ResourceLocation location;
    public final int startX, startY, width, height, texWidth, texHeight;

    SimGUITextures(String sheet, int startX, int startY, int width, int height, int texWidth, int texHeight) {
        this.location = ResourceLocation.fromNamespaceAndPath("simulated", "textures/gui/" + sheet + ".png");
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }
}
