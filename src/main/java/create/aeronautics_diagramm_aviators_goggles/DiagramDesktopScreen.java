/*
 * Provides an edit mode over the diagram HUD, with an optional top toolbar and a settings gear.
 * Here the player moves, resizes, closes, renames, zooms and rotates the windows in
 * DiagramHud.WINDOWS. A press picks a window by walking the map in reverse, makes it active and
 * re-inserts it. mouseDragged then moves or resizes that window from a snapshot taken at the
 * press, until mouseReleased. Toolbar, edit and rotation bindings are checked before any window
 * hit test.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DiagramDesktopScreen extends Screen {
    /**
     * Window that the rotation keys and F/C act on; cleared when that window is closed.
     */
    private DiagramWindow active;
    /**
     * Double-click tracking for title bars: the window id, time and position of the last press.
     */
    private UUID lastTitleId;
    private long lastTitleClick;
    private double lastTitleX, lastTitleY;
    private boolean resizing;
    /**
     * NaN means no drag is in progress. Otherwise this is the press position, and the old fields
     * hold the window bounds at that press.
     */
    private double startX = Double.NaN, startY;
    private int oldX, oldY, oldW, oldH;
    public DiagramDesktopScreen() { super(DiagramText.component("desktop.title")); }
    public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}
    private boolean gearContains(double mx, double my) {
        return DiagramSettings.toolbar() && mx >= width - 18 && mx < width - 2 && my >= 1 && my < 17;
    }
    private void drawGear(GuiGraphics g) {
        int cx = width - 10, cy = 9, c = 0xFFEEEEEE;
        // Kleines Zahnrad aus gefüllten Rechtecken.
        g.fill(cx - 5, cy - 5, cx + 5, cy + 5, c);
        g.fill(cx - 2, cy - 7, cx + 2, cy + 7, c);
        g.fill(cx - 7, cy - 2, cx + 7, cy + 2, c);
        g.fill(cx - 3, cy - 3, cx + 3, cy + 3, 0xFF202833);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        DiagramHud.draw(g, pt, true);
        if (DiagramSettings.toolbar()) {
            // Lifting the toolbar to z 200 puts it over the HUD windows. The flushes draw earlier
            // batches before the transform and this batch before the pop.
            g.flush(); g.pose().pushPose();
            try {
            g.pose().translate(0, 0, 200);
            g.fill(0, 0, width, 18, 0xDD202833);
            // Der Leistenhinweis steht rechtsbündig vor dem Zahnrad; der Hilfetext
            // wird auf den verbleibenden Platz links davon gekürzt.
            String key = DiagramKeys.TOOLBAR.getTranslatedKeyMessage().getString();
            String help = DiagramSettings.text("Leiste ein-/ausblenden: " + key,
                    "Show/hide toolbar: " + key).getString();
            // The help text ends 24 px from the right, leaving room for the gear. With width 400
            // and a 120 px help string, helpX = 256 and hintWidth = 244. When helpX falls to 12 or
            // less, the desktop hint is skipped.
            int rightEnd = width - 24;
            int helpX = Math.max(5, rightEnd - font.width(help));
            Component desktopHint = DiagramText.component("desktop.help",
                    DiagramKeys.EDIT.getTranslatedKeyMessage(),
                    Component.translatable("key.keyboard.escape"));
            int hintWidth = Math.max(0, helpX - 12);
            if (hintWidth > 0) {
                g.drawString(font, font.plainSubstrByWidth(
                        desktopHint.getString(), hintWidth), 5, 5, 0xFFFFFFFF, false);
            }
            g.drawString(font, font.plainSubstrByWidth(help, Math.max(0, rightEnd - helpX)), helpX, 5, 0xFFE5DCB9, false);
            drawGear(g);
            g.flush();
            } finally { g.pose().popPose(); }
        }
        if (gearContains(mx, my)) { g.renderTooltip(font, DiagramSettings.text("Globale Diagramm-Einstellungen", "Global diagram settings"), mx, my); return; }
        ArrayList<DiagramWindow> ws = new ArrayList<>(DiagramHud.WINDOWS.values()); Collections.reverse(ws);
        for (DiagramWindow w : ws) if (w.contains(mx, my)) { w.renderHover(g, mx, my); break; }
    }

    /**
     * Applies one step per event, with priority left, right, up, then down. Yaw is unbounded,
     * while pitch is clamped: -85 tilted up gives max(-90, -100) = -90. Returns false when nothing
     * is active or matched, so the event passes on.
     */
    private boolean rotate(boolean left, boolean right, boolean up, boolean down) {
        if (active == null || !(left || right || up || down)) return false;
        // Feste 15°-Schritte; die Neigung bleibt auf ±90° begrenzt.
        if (left) active.yaw -= 15f; else if (right) active.yaw += 15f;
        else if (up) active.pitch = Math.max(-90f, active.pitch - 15f);
        else active.pitch = Math.min(90f, active.pitch + 15f);
        return true;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Bindings are checked before the left-button filter, so controls bound to mouse buttons
        // also work here.
        if (DiagramKeys.TOOLBAR.matchesMouse(button)) { DiagramSettings.toggleToolbar(); return true; }
        if (DiagramKeys.EDIT.matchesMouse(button)) { onClose(); return true; }
        if (rotate(DiagramKeys.VIEW_LEFT.matchesMouse(button), DiagramKeys.VIEW_RIGHT.matchesMouse(button),
                DiagramKeys.VIEW_UP.matchesMouse(button), DiagramKeys.VIEW_DOWN.matchesMouse(button))) return true;
        if (button != 0) return false;
        if (gearContains(mx, my)) { lastTitleId = null; startX = Double.NaN; resizing = false; minecraft.setScreen(new DiagramSettingsScreen(this)); return true; }
        ArrayList<Map.Entry<UUID, DiagramWindow>> ws = new ArrayList<>(DiagramHud.WINDOWS.entrySet()); Collections.reverse(ws);
        for (Map.Entry<UUID, DiagramWindow> entry : ws) {
            DiagramWindow w = entry.getValue();
            if (!w.contains(mx, my)) continue;
            // Closing deselects the structure, removes and frees its window, and clears active if
            // that window was active.
            if (w.closeContains(mx, my)) { DiagramSelection.deselect(entry.getKey()); DiagramHud.WINDOWS.remove(entry.getKey()); w.free(); if (active == w) active = null; lastTitleId = null; startX = Double.NaN; resizing = false; return true; }
            if (w.clickGroup(mx, my)) { active = w; lastTitleId = null; startX = Double.NaN; return true; }
            if (w.centerButtonContains(mx, my)) { w.showCenter = !w.showCenter; active = w; lastTitleId = null; startX = Double.NaN; return true; }
            if (w.toolbarContains(mx, my)) { lastTitleId = null; startX = Double.NaN; return true; }
            // The top 16 px of a window is its title bar. A double click needs the same window, at
            // most 350 ms between presses and at most 6 px of movement (36 is 6 squared).
            if (my <= w.y + 16) {
                long now = System.nanoTime(); double dx = mx - lastTitleX, dy = my - lastTitleY;
                if (entry.getKey().equals(lastTitleId) && now - lastTitleClick <= 350_000_000L && dx * dx + dy * dy <= 36) {
                    // Doppelklick auf die Titelleiste öffnet das Umbenennen dieses Fensters.
                    lastTitleId = null; startX = Double.NaN;
                    minecraft.setScreen(new DiagramRenameScreen(this, entry.getKey(), w)); return true;
                }
                lastTitleId = entry.getKey(); lastTitleClick = now; lastTitleX = mx; lastTitleY = my;
            } else lastTitleId = null;
            // Removing and re-putting the entry raises the clicked window in the reversed hit
            // order.
            active = w; DiagramHud.WINDOWS.remove(entry.getKey()); DiagramHud.WINDOWS.put(entry.getKey(), w);
            // The bottom-right 12 px corner starts a resize and the title bar starts a move. A
            // press in the body activates and raises the window but leaves startX as NaN, so
            // dragging does nothing.
            resizing = mx >= w.x + w.w - 12 && my >= w.y + w.h - 12; startX = mx; startY = my; oldX = w.x; oldY = w.y; oldW = w.w; oldH = w.h; if (!resizing && my > w.y + 16) startX = Double.NaN; return true;
        }
        return false;
    }
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (active == null || button != 0 || Double.isNaN(startX)) return false;
        // Moving more than 6 px cancels the pending double click.
        if ((mx - startX) * (mx - startX) + (my - startY) * (my - startY) > 36) lastTitleId = null;
        // Offsets come from the press snapshot rather than from summed dx/dy, so clamping in one
        // frame does not skew later frames.
        if (resizing) { active.w = oldW + (int) (mx - startX); active.h = oldH + (int) (my - startY); }
        else { active.x = oldX + (int) (mx - startX); active.y = oldY + (int) (my - startY); }
        active.clamp(width, height); return true;
    }
    @Override public boolean mouseReleased(double mx, double my, int button) { startX = Double.NaN; return true; }
    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (gearContains(mx, my)) return true;
        ArrayList<DiagramWindow> ws = new ArrayList<>(DiagramHud.WINDOWS.values()); Collections.reverse(ws);
        // Each notch multiplies or divides zoom by 1.12 within 0.25..4, so from 1.0 one notch up
        // gives 1.12.
        for (DiagramWindow w : ws) if (w.contains(mx, my)) { w.zoom = Math.max(.25, Math.min(4, w.zoom * Math.pow(1.12, vertical))); return true; }
        return false;
    }
    @Override public boolean keyPressed(int key, int scan, int mods) {
        if (DiagramKeys.TOOLBAR.matches(key, scan)) { DiagramSettings.toggleToolbar(); return true; }
        if (key == InputConstants.KEY_ESCAPE || DiagramKeys.EDIT.matches(key, scan)) { onClose(); return true; }
        if (rotate(DiagramKeys.VIEW_LEFT.matches(key, scan), DiagramKeys.VIEW_RIGHT.matches(key, scan),
                DiagramKeys.VIEW_UP.matches(key, scan), DiagramKeys.VIEW_DOWN.matches(key, scan))) return true;
        // F and C toggle the forces and centre display on the active window only.
        if (active != null) {
            if (key == InputConstants.KEY_F) { active.showForces = !active.showForces; return true; }
            if (key == InputConstants.KEY_C) { active.showCenter = !active.showCenter; return true; }
        }
        return super.keyPressed(key, scan, mods);
    }
}
