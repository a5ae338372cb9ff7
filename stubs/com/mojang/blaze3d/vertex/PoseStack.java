// Stand-in for Minecraft's PoseStack: a stack of transforms for GUI drawing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    /**
     * Unlike Minecraft's, this stack keeps no normal matrix.
     */
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4f());
    }

    public void pushPose() { stack.push(new Matrix4f(stack.peek())); }
    public void popPose() { stack.pop(); }
    public void translate(float x, float y, float z) { stack.peek().translate(x, y, z); }
    public void scale(float x, float y, float z) { stack.peek().scale(x, y, z); }

    public Matrix4f pose() {
        return stack.peek();
    }
}
