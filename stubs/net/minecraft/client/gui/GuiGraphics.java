// Stand-in for Minecraft's GuiGraphics: draws fills, text and tooltips into an image that can be saved as PNG.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D canvas;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    /** Every string drawn on this frame, in order: what the player can read. */
    public final List<String> strings = new ArrayList<>();
    /** Every texture blitted on this frame, in order. */
    public final List<ResourceLocation> blits = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        canvas = image.createGraphics();
    }

    public BufferedImage image() {
        return image;
    }

    public void save(Path file) throws IOException {
        ImageIO.write(image, "png", file.toFile());
    }

    public PoseStack pose() {
        return pose;
    }

    /** Batched drawing is written at once here, so there is nothing to flush. */
    public void flush() {
    }

    private Graphics2D canvas(int color) {
        Matrix4f m = pose.pose();
        canvas.setTransform(new AffineTransform());
        canvas.setClip(scissors.peek());
        // Only the x and y part of the pose is used, so a z translate such as the tooltip's 400
        // has no effect here, unlike the game, where z sets the depth order.
        canvas.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        canvas.setColor(new Color(color, true));
        return canvas;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        canvas(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Colours without alpha are drawn opaque, as the game's font does. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        strings.add(text);
        canvas.setFont(font.awt);
        if (shadow) canvas((color & 0xFCFCFC) >> 2 | color & 0xFF000000).drawString(text, x + 1, y + 8);
        canvas(color).drawString(text, x, y + 7);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String plain = text.getString();
        drawString(font, plain, x - font.width(plain) / 2, y, color, true);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderComponentTooltip(font, List.of(text), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line.getString()));
        int left = Math.max(4, Math.min(x + 12, image.getWidth() - width - 4));
        int top = Math.max(4, Math.min(y - 12, image.getHeight() - lines.size() * 10 - 4));
        pose.pushPose();
        pose.translate(0, 0, 400);
        // Only the background is filled, without the purple gradient border the game draws around
        // tooltips.
        fill(left - 3, top - 3, left + width + 3, top + lines.size() * 10 + 1, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            Integer color = lines.get(i).getStyle().color();
            drawString(font, lines.get(i).getString(), left, top + i * 10, color == null ? 0xFFFFFFFF : color, true);
        }
        pose.popPose();
    }

    /** Textures are not loaded here; the blitted area is filled with one placeholder colour. */
    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blits.add(texture);
        fill(x, y, x + width, y + height, 0xFF7F3FBF);
    }
}
