// Stand-in for Minecraft's RenderSystem: the GL state switches the mod makes, done directly in OpenGL.
package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private RenderSystem() {
    }

    /**
     * These calls go straight to OpenGL, without the render-thread check and state caching that
     * Minecraft's RenderSystem does.
     */
    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void depthMask(boolean write) { GL11.glDepthMask(write); }
    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }
    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }
    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    public static void disableScissor() { GL11.glDisable(GL11.GL_SCISSOR_TEST); }

    public static void enableScissor(int x, int y, int width, int height) {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, width, height);
    }
}
