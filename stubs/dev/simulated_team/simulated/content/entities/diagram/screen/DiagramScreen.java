// Stand-in for Simulated's diagram screen: the structure render and its blit are placeholders; the projection is real.
package dev.simulated_team.simulated.content.entities.diagram.screen;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.index.SimGUITextures;

import foundry.veil.api.client.render.framebuffer.AdvancedFbo;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

public final class DiagramScreen {
    public static final SimGUITextures DIAGRAM_TEXTURE = SimGUITextures.DIAGRAM;

    private DiagramScreen() {
    }

    /** Placeholder for drawing the structure into the buffers: it only sets the render target's viewport. */
    public static void draw(ClientSubLevel subLevel, float partialTick, Quaternionf rotation, Matrix4f projection, Vector3d camera,
            int width, int height, AdvancedFbo scene, AdvancedFbo outline, AdvancedFbo result,
            float outlineWidth, float outlineAlpha, int backgroundColor, int outlineColor) {
        GL11.glViewport(0, 0, width, height);
    }

    /** Placeholder for blitting the rendered structure: a plain panel of the given size. */
    public static void renderFBO(GuiGraphics graphics, AdvancedFbo result, int width, int height) {
        graphics.fill(0, 0, width, height, 0xFFD8D2C0);
    }

    /** A structure-local point seen through the camera and rotation, projected, in texture pixels (y down). */
    public static Vector2d getScreenCoords(Vector3d point, Quaternionf rotation, Vector3d camera, Matrix4f projection, int width, int height) {
        Vector3d view = new Vector3d(point).sub(camera).rotate(new Quaterniond(rotation).conjugate());
        Vector4f clip = projection.transform(new Vector4f((float) view.x, (float) view.y, (float) view.z, 1.0f));
        return new Vector2d((clip.x / clip.w + 1.0) * 0.5 * width, (1.0 - clip.y / clip.w) * 0.5 * height);
    }
}
