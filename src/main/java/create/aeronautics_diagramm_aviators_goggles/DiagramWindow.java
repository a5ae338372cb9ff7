/*
 * Shows one floating diagram window for a client sub-level. The window has a rotated orthographic
 * preview, force arrows and a center marker drawn from the latest force reply, and a footer with
 * the mass line and per-group force readings. The owning screen feeds data through acceptForces
 * and acceptMass and routes mouse input through the contains checks and clickGroup. It calls
 * render every frame, and render calls update to redraw the off-screen image at most once per 125
 * ms unless a fit is pending. Drawing and hit testing share the same geometry helpers, so layout
 * always follows x, y, w, h, displayMode and the visible info rows. Display mode, hidden info rows
 * and saved view angles are loaded per structure in bindStructure and written back as the user
 * changes them.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.entities.diagram.screen.DiagramScreen;
import dev.simulated_team.simulated.content.entities.diagram.screen.ForceClusterFinder;
import dev.simulated_team.simulated.index.SimGUITextures;

import foundry.veil.api.client.render.framebuffer.AdvancedFbo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Its public geometry and view fields are read and written directly by the owning screen. The
 * private caches are reset through free, acceptForces and acceptMass.
 */
public final class DiagramWindow {

    public String name;
    public int x, y;
    /**
     * The constructor overwrites these sizes with DiagramSettings.newWidth and newHeight.
     */
    public int w = 220, h = 170;
    /**
     * Multiplies the fitted image size in render. A fit sets it within 0.25 to 4, and resetView
     * sets it back to 1.
     */
    public double zoom = 1;
    /**
     * Angles in degrees. update rotates about Y by yaw first, then about X by pitch. The defaults
     * match the fallback in resetView.
     */
    public float yaw = 30, pitch = -20;
    /**
     * When false, no arrows or info rows are shown. Clicking any group button then turns it back
     * on with only that group visible.
     */
    public boolean showForces = true;
    public boolean showCenter = true;

    /**
     * Created lazily in update at the fixed render size and null again after free. Only result is
     * blitted to the GUI; render shows an unavailable message while it is null.
     */
    private AdvancedFbo scene, outline, result;
    /**
     * The preview renders at the diagram texture's size whatever the window size is; render then
     * scales that image into the content area.
     */
    private static final int RENDER_WIDTH = DiagramScreen.DIAGRAM_TEXTURE.width;
    private static final int RENDER_HEIGHT = DiagramScreen.DIAGRAM_TEXTURE.height;

    /**
     * nanoTime of the last preview redraw. Zero forces the next update to redraw, even when
     * another screen is open.
     */
    private long lastFrame;
    /**
     * Latest force reply. Both the readings and the overlay treat it as stale once forceReceived
     * is more than 5 seconds old.
     */
    private DiagramForceNetwork.Reply forceData;
    private long forceReceived;
    /**
     * Merged force clusters keyed by arrow color, rebuilt on every acceptForces and drawn by
     * drawForceOverlay.
     */
    private final Map<Integer, List<ForceClusterFinder.Cluster>> clusters = new HashMap<>();
    /**
     * The camera from the last redraw is copied into these fields so project, the fit and the
     * overlay line up with the image currently shown, even between redraws.
     */
    private final Quaternionf arrowRotation = new Quaternionf();
    private final Vector3d arrowCamera = new Vector3d();
    private final Matrix4f arrowProjection = new Matrix4f();
    /**
     * Stays zero until the first redraw; drawForceOverlay draws nothing while it is not positive.
     */
    private float arrowRadius;
    /**
     * Registry snapshot in registry order. Index i is toolbar button i, and the center button
     * takes index groups.size().
     */
    private final List<ForceGroup> groups = new ArrayList<>();
    /**
     * Groups switched off in the toolbar, keyed by color with the alpha byte forced to 0xff.
     */
    private final Set<Integer> hiddenColors = new HashSet<>();
    /**
     * Footer rows hidden for the bound structure, in the same opaque-color form, persisted through
     * DiagramWindowPreferences.
     */
    private final Set<Integer> hiddenInfoColors = new HashSet<>();

    /**
     * NaN until a mass arrives; a massReceived of zero means no mass has been received yet.
     */
    private double liveMass = Double.NaN;
    private long massReceived;

    /**
     * Set by resetView and fitStructure, and cleared by update after it recomputes zoom.
     */
    private boolean fitRequested;

    /**
     * Null until bindStructure; saveResetView does nothing while it is null.
     */
    private UUID structureId;
    // 0 = full view with preview, 1 = compact (footer only), 2 = minimized to the title bar
    private int displayMode;

    /**
     * One drawn arrow as a segment in GUI coordinates, with its color and force magnitude for the
     * hover tooltip. A dot is stored as a zero-length segment.
     */
    private record ArrowHit(double x1, double y1, double x2, double y2, int color, double magnitude) {
    }
    // state: 0 waiting, 1 value available, 2 stale, 3 no values for the group, 4 unavailable
    private record Reading(int state, double value, boolean partial) {
    }
    /**
     * Cleared at the start of each render and refilled by drawForceOverlay, so hover only finds
     * arrows from the current frame.
     */
    private final List<ArrowHit> arrowHits = new ArrayList<>();
    /**
     * Top-left of the drawn preview image in GUI coordinates, set in render before the overlay
     * registers its arrows.
     */
    private double imageX, imageY;
    /**
     * Content rectangle of the last full-view render. Arrow hover is ignored outside it because
     * the scissor hides anything drawn there.
     */
    private int clipLeft, clipTop, clipRight, clipBottom;

    /**
     * A new window has no structure bound, so it stays in full view with no saved preferences
     * until bindStructure is called.
     */
    public DiagramWindow(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
        w = DiagramSettings.newWidth();
        h = DiagramSettings.newHeight();
    }

    public void bindStructure(UUID id) {
        // Binding the same id again returns early, so calling this every frame keeps in-session
        // mode and row changes instead of reloading preferences.
        if (id.equals(structureId))
            return;
        structureId = id;
        displayMode = DiagramWindowPreferences.mode(id);
        // Cleared first so hidden rows from a previously bound structure do not carry over.
        hiddenInfoColors.clear();
        hiddenInfoColors.addAll(DiagramWindowPreferences.hiddenInfo(id));
    }

    public boolean hasPreview() {
        return displayMode == 0;
    }

    /**
     * Fills the group list only once. Groups whose defaultDisplayed is false start hidden in the
     * toolbar. Colors get alpha 0xff so every set and map lookup uses the same key form.
     */
    private void initGroups() {
        if (!groups.isEmpty())
            return;
        for (ForceGroup g : ForceGroups.REGISTRY) {
            groups.add(g);
            if (!g.defaultDisplayed())
                hiddenColors.add(0xff000000 | g.color());
        }
    }

    /**
     * Returns the groups that get a footer row, in registry order. A group needs to be switched on
     * and not hidden from the info rows, and there are no rows when forces are off or the window
     * is minimized.
     */
    private List<ForceGroup> informationRows() {
        initGroups();
        List<ForceGroup> rows = new ArrayList<>();
        if (!showForces || displayMode == 2)
            return rows;
        for (ForceGroup g : groups) {
            int color = 0xff000000 | g.color();
            if (!hiddenColors.contains(color) && !hiddenInfoColors.contains(color))
                rows.add(g);
        }
        return rows;
    }

    /**
     * Each info row takes 12 px, so three rows take 36.
     */
    private int infoHeight() {
        return informationRows().size() * 12;
    }

    /**
     * Minimized shows only the 16 px title bar. Compact shows title, mass line and rows, so two
     * rows give 36 + 24 = 60. Full view uses h.
     */
    private int displayHeight() {
        return displayMode == 2 ? 16 : displayMode == 1 ? 36 + infoHeight() : h;
    }

    /**
     * The mass baseline sits 12 px above the info rows at the bottom of the shown area. In full
     * view with y = 50, h = 170 and two rows it is 50 + 170 - 24 - 12 = 184.
     */
    private int massY() {
        return y + displayHeight() - infoHeight() - 12;
    }

    /**
     * A 14 px square just left of the close button.
     */
    public boolean modeButtonContains(double mx, double my) {
        return mx >= x + w - 32 && mx < x + w - 18 && my >= y + 1 && my < y + 15;
    }

    public void cycleDisplayMode() {
        // Cycles full, compact, minimized, then full again, and saves the choice for the
        // structure.
        displayMode = (displayMode + 1) % 3;
        DiagramWindowPreferences.mode(structureId, displayMode);
        Minecraft mc = Minecraft.getInstance();
        // The shown height changes with the mode, so the position is clamped again. Zeroing
        // lastFrame makes the preview redraw as soon as full view returns.
        clamp(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        lastFrame = 0;
    }

    /**
     * The translation key wins when it resolves. Otherwise the German text is used when the game
     * language code starts with "de", and the English text in every other case.
     */
    private Component local(String key, String de, String en, Object... args) {
        boolean german = Minecraft.getInstance().options.languageCode.toLowerCase(Locale.ROOT).startsWith("de");
        return Component.translatableWithFallback("ui.createaeronauticsdiagrammaviatorsgoggles." + key, german ? de : en, args);
    }

    /**
     * Uses grouping separators and DiagramSettings.decimals() places in the DiagramText locale.
     * With two decimals in an English locale, 12345.678 becomes "12,345.68".
     */
    private String number(double value) {
        return String.format(DiagramText.locale(), "%,." + DiagramSettings.decimals() + "f", value);
    }

    private Component forceAmount(String value) {
        return Component.translatable("simulated.contraption_diagram.force_arrow_magnitude", value);
    }

    /**
     * Checks run in order: no data, stale after 5 s, then a non-empty status with no arrows and a
     * non-finite center. Only then are this color's finite vectors summed. The magnitude is that
     * of the vector sum, so (3,0,0) plus (0,4,0) reads 5 and opposite forces cancel. A non-empty
     * status marks a value as partial.
     */
    private Reading reading(int color) {
        if (forceData == null) return new Reading(0, 0, false);
        if (System.nanoTime() - forceReceived > 5_000_000_000L) return new Reading(2, 0, false);
        if (!forceData.status().isEmpty() && forceData.arrows().isEmpty() && !Double.isFinite(forceData.cx()))
            return new Reading(4, 0, false);
        Vector3d sum = new Vector3d();
        int count = 0;
        for (DiagramForceNetwork.Arrow a : forceData.arrows()) {
            if (a.color() != color) continue;
            Vector3d f = new Vector3d(a.fx(), a.fy(), a.fz());
            if (!f.isFinite()) continue;
            sum.add(f);
            count++;
        }
        if (count == 0) return new Reading(3, 0, false);
        double magnitude = sum.length();
        return Double.isFinite(magnitude) ? new Reading(1, magnitude, !forceData.status().isEmpty()) : new Reading(4, 0, false);
    }

    private String readingText(Reading reading) {
        // A dash replaces the number when there is no value, and " *" marks a partial value.
        return forceAmount(reading.state() == 1 ? number(reading.value()) : "—").getString() + (reading.partial() ? " *" : "");
    }

    private Component readingStatus(Reading reading) {
        // State 1 falls to the default branch, which explains whether the shown value is partial
        // or a full resultant.
        return switch (reading.state()) {
            case 0 -> local("info.waiting", "Warte auf Kraftdaten", "Waiting for force data");
            case 2 -> local("info.stale", "Kraftdaten veraltet", "Force data is outdated");
            case 3 -> local("info.missing", "Für diese Gruppe wurden keine Werte empfangen", "No values received for this group");
            case 4 -> local("info.unavailable", "Kraftdaten momentan nicht verfügbar", "Force data currently unavailable");
            default -> reading.partial()
                    ? local("info.partial", "Nur die empfangenen Daten; möglicherweise unvollständig", "Received data only; may be incomplete")
                    : local("info.resultant", "Betrag der Summe der empfangenen Kraftvektoren", "Magnitude of the sum of received force vectors");
        };
    }

    /**
     * Buttons sit 22 px apart inside a 4 px margin, with at least one column. A width of 220 gives
     * (220 - 8) / 22 = 9 columns.
     */
    private int columns() { return Math.max(1, (w - 8) / 22); }
    /**
     * Counts the group buttons plus the center button and rounds the row count up, at 16 px per
     * row. Five groups give six buttons; with 9 columns that is one row, so the toolbar ends at y
     * + 34.
     */
    private int toolbarBottom() {
        initGroups();
        int buttons = groups.size() + 1;
        return y + 18 + ((buttons + columns() - 1) / columns()) * 16;
    }

    /**
     * Buttons fill row by row from the left, matching toolbarBottom's row count.
     */
    private int buttonX(int i) { return x + 4 + (i % columns()) * 22; }
    private int buttonY(int i) { return y + 18 + (i / columns()) * 16; }

    /**
     * Same 21 by 14 area that renderGroups fills.
     */
    private boolean buttonContains(int i, double mx, double my) {
        int bx = buttonX(i), by = buttonY(i);
        return mx >= bx && mx < bx + 21 && my >= by && my < by + 14;
    }

    /**
     * Only the full view has a toolbar. The center button's index is not returned here because the
     * loop stops before it.
     */
    private int groupAt(double mx, double my) {
        initGroups();
        if (!hasPreview())
            return -1;
        for (int i = 0; i < groups.size(); i++)
            if (buttonContains(i, mx, my))
                return i;
        return -1;
    }

    /**
     * Spans from just under the title bar to the end of the last button row.
     */
    public boolean toolbarContains(double mx, double my) {
        return hasPreview() && mx >= x && mx < x + w && my >= y + 16 && my < toolbarBottom();
    }

    public boolean closeContains(double mx, double my) {
        return mx >= x + w - 16 && mx < x + w - 2 && my >= y + 1 && my < y + 15;
    }

    public boolean forceButtonContains(double mx, double my) {
        return false;
    }

    /**
     * The center toggle sits in the slot right after the last group button.
     */
    public boolean centerButtonContains(double mx, double my) {
        initGroups();
        return hasPreview() && buttonContains(groups.size(), mx, my);
    }

    /**
     * Same rectangle as the footer's "R" button. There is none when minimized.
     */
    public boolean resetButtonContains(double mx, double my) {
        int row = massY();
        return displayMode != 2 && mx >= x + w - 43 && mx < x + w - 29 && my >= row - 3 && my < row + 10;
    }

    public boolean fitButtonContains(double mx, double my) {
        int row = massY();
        return displayMode != 2 && mx >= x + w - 27 && mx < x + w - 13 && my >= row - 3 && my < row + 10;
    }

    /**
     * Rows start 13 px below the mass baseline, 12 px apart, and each is hit from 1 px above to 10
     * px below its baseline, inside a 3 px side inset.
     */
    private int infoRowAt(double mx, double my) {
        if (displayMode == 2 || mx < x + 3 || mx >= x + w - 3)
            return -1;
        List<ForceGroup> rows = informationRows();
        int start = massY() + 13;
        for (int i = 0; i < rows.size(); i++) {
            int rowY = start + i * 12;
            if (my >= rowY - 1 && my < rowY + 10)
                return i;
        }
        return -1;
    }

    /**
     * Covers the "x" that footer draws at x + w - 21 on each info row.
     */
    private boolean infoCloseContains(double mx, double my) {
        return infoRowAt(mx, my) >= 0 && mx >= x + w - 25 && mx < x + w - 10;
    }

    private void saveInfoPreference() {
        DiagramWindowPreferences.hiddenInfo(structureId, hiddenInfoColors);
    }

    /**
     * Uses the saved angles for the structure, or 30 and -20 when none are saved, and requests a
     * fit so the next update recomputes zoom.
     */
    public void resetView() {
        DiagramWindowPreferences.Angles saved = DiagramWindowPreferences.view(structureId);
        yaw = saved == null ? 30 : saved.yaw();
        pitch = saved == null ? -20 : saved.pitch();
        zoom = 1;
        fitRequested = true;
        lastFrame = 0;
    }

    /**
     * Saves the current yaw and pitch as the structure's default view and confirms it in the
     * player's action bar.
     */
    private void saveResetView() {
        if (structureId == null)
            return;
        DiagramWindowPreferences.view(structureId, yaw, pitch);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null)
            mc.player.displayClientMessage(local("view.saved", "Startansicht für diese Struktur gespeichert", "Default view saved for this structure"), true);
    }

    /**
     * Keeps the viewing angle and only asks update to recompute zoom.
     */
    public void fitStructure() {
        fitRequested = true;
        lastFrame = 0;
    }

    /**
     * Returns true when the click was used. The info-row "x" is tested first, then the mode, reset
     * and fit buttons, then the group buttons. Close and center buttons are not handled here.
     */
    public boolean clickGroup(double mx, double my) {
        if (infoCloseContains(mx, my)) {
            List<ForceGroup> rows = informationRows();
            // The index is valid because infoCloseContains already required infoRowAt to find a
            // row in the same list.
            int index = infoRowAt(mx, my);
            hiddenInfoColors.add(0xff000000 | rows.get(index).color());
            saveInfoPreference();
            return true;
        }
        if (modeButtonContains(mx, my)) {
            cycleDisplayMode();
            return true;
        }
        if (resetButtonContains(mx, my)) {
            if (Screen.hasShiftDown())
                saveResetView();
            else
                resetView();
            return true;
        }
        if (fitButtonContains(mx, my)) {
            fitStructure();
            return true;
        }
        int i = groupAt(mx, my);
        if (i < 0)
            return false;
        int color = 0xff000000 | groups.get(i).color();
        boolean enabledNow;
        // With forces off, a click hides every group except the clicked one and turns forces on.
        if (!showForces) {
            hiddenColors.clear();
            for (ForceGroup g : groups)
                hiddenColors.add(0xff000000 | g.color());
            hiddenColors.remove(color);
            showForces = true;
            enabledNow = true;
        } else if (hiddenColors.remove(color)) {
            enabledNow = true;
        } else {
            hiddenColors.add(color);
            enabledNow = false;
        }
        // A group that is switched on gets its info row restored or hidden according to
        // DiagramSettings.autoRows. This is how a row hidden with its "x" comes back. Switching a
        // group off leaves hiddenInfoColors alone.
        if (enabledNow) {
            if (DiagramSettings.autoRows())
                hiddenInfoColors.remove(color);
            else
                hiddenInfoColors.add(color);
            saveInfoPreference();
        }
        Minecraft mc = Minecraft.getInstance();
        // The number of info rows may have changed, which moves the minimum height and the compact
        // height.
        clamp(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        return true;
    }

    /**
     * Returns "Le" or "Li" for names starting with "lev" or "lift", so two names sharing their
     * first letter get different labels. Other names get their first character, and an empty name
     * gets "?".
     */
    private String abbreviation(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("lev")) return "Le";
        if (n.startsWith("lift")) return "Li";
        return name.isEmpty() ? "?" : name.substring(0, 1);
    }

    /**
     * A switched-on button shows its group color in the underline and label; a switched-off one
     * uses muted colors.
     */
    private void renderGroups(GuiGraphics g) {
        initGroups();
        Font font = Minecraft.getInstance().font;
        for (int i = 0; i < groups.size(); i++) {
            ForceGroup group = groups.get(i);
            int bx = buttonX(i), by = buttonY(i), color = 0xff000000 | group.color();
            boolean on = showForces && !hiddenColors.contains(color);
            g.fill(bx, by, bx + 21, by + 14, on ? -1778230 : -1120040);
            g.fill(bx + 2, by + 12, bx + 19, by + 13, on ? color : -4475480);
            String label = abbreviation(group.name().getString());
            g.drawString(font, label, bx + (21 - font.width(label)) / 2, by + 2, on ? color : -6580339, false);
        }
        // The center toggle is drawn last in the same layout, with its own color and showCenter as
        // its on state.
        int i = groups.size(), bx = buttonX(i), by = buttonY(i), color = -10336716;
        g.fill(bx, by, bx + 21, by + 14, showCenter ? -1778230 : -1120040);
        g.fill(bx + 2, by + 12, bx + 19, by + 13, showCenter ? color : -4475480);
        String label = DiagramText.text("center.short");
        g.drawString(font, label, bx + (21 - font.width(label)) / 2, by + 2, showCenter ? color : -6580339, false);
    }

    /**
     * Shows the colored group name, then the force when a value exists, and a status line when
     * there is no value or the value is partial.
     */
    private void groupTooltip(GuiGraphics g, ForceGroup group, int mx, int my) {
        List<Component> lines = new ArrayList<>();
        Reading reading = reading(0xff000000 | group.color());
        lines.add(group.name().copy().withStyle(s -> s.withColor(group.color())));
        if (reading.state() == 1)
            lines.add(local("force.magnitude", "Kraft: %s", "Force: %s", forceAmount(number(reading.value()))));
        if (reading.state() != 1 || reading.partial())
            lines.add(readingStatus(reading));
        g.renderComponentTooltip(Minecraft.getInstance().font, lines, mx, my);
    }

    /**
     * Shows at most one tooltip. Info rows come first, then group buttons, then the other buttons,
     * and arrow hover only when nothing else is under the cursor.
     */
    public void renderHover(GuiGraphics g, int mx, int my) {
        int infoRow = infoRowAt(mx, my);
        if (infoRow >= 0) {
            ForceGroup group = informationRows().get(infoRow);
            if (infoCloseContains(mx, my)) {
                g.renderTooltip(Minecraft.getInstance().font, local("info.hide", "Nur Zusatzzeile ausblenden. Zum Wiederherstellen den Gruppenbuchstaben aus- und einschalten.", "Hide this info row only. Toggle the group off and on to restore it."), mx, my);
            } else {
                List<Component> lines = new ArrayList<>();
                lines.add(group.name().copy().withStyle(s -> s.withColor(group.color())));
                lines.add(readingStatus(reading(0xff000000 | group.color())));
                g.renderComponentTooltip(Minecraft.getInstance().font, lines, mx, my);
            }
            return;
        }
        int i = groupAt(mx, my);
        if (i >= 0) {
            groupTooltip(g, groups.get(i), mx, my);
            return;
        }
        Component text = null;
        if (centerButtonContains(mx, my)) text = DiagramText.component("center.name");
        else if (resetButtonContains(mx, my))
            text = local("view.reset_hint", "Startansicht laden | Shift + Klick: aktuelle Ansicht speichern", "Load default view | Shift + click: save current view");
        else if (fitButtonContains(mx, my))
            text = local("view.fit", "Struktur einpassen (Blickwinkel beibehalten)", "Fit structure (keep current viewing angle)");
        else if (modeButtonContains(mx, my))
            text = displayMode == 0 ? local("mode.compact", "Zur Kompaktansicht wechseln", "Switch to compact view")
                    : displayMode == 1 ? local("mode.minimize", "Auf Titelleiste minimieren", "Minimize to title bar")
                            : local("mode.restore", "Vollständige Ansicht wiederherstellen", "Restore full view");
        else if (closeContains(mx, my)) text = DiagramText.component("close");
        if (text != null) g.renderTooltip(Minecraft.getInstance().font, text, mx, my);
        else renderArrowHover(g, mx, my);
    }

    /**
     * Squared distance from a point to a segment. The projection t is clamped to the segment, and
     * a zero-length segment measures to its point. For (0,0) to (10,0) and the point (5,3), t is
     * 0.5 and the result is 9.
     */
    private static double distanceSquared(ArrowHit hit, double x, double y) {
        double dx = hit.x2() - hit.x1(), dy = hit.y2() - hit.y1();
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - hit.x1()) * dx + (y - hit.y1()) * dy) / length));
        double ex = x - hit.x1() - t * dx, ey = y - hit.y1() - t * dy;
        return ex * ex + ey * ey;
    }

    /**
     * Uses the same 5 s staleness as the overlay and ignores the cursor outside the clipped
     * content area.
     */
    private void renderArrowHover(GuiGraphics g, int mx, int my) {
        if (!hasPreview() || !showForces || forceData == null || System.nanoTime() - forceReceived > 5_000_000_000L)
            return;
        if (mx < clipLeft || mx >= clipRight || my < clipTop || my >= clipBottom)
            return;
        ArrowHit best = null;
        // 49 is 7 px squared, so only arrows within 7 px count; the nearest one wins.
        double distance = 49;
        for (ArrowHit hit : arrowHits) {
            double d = distanceSquared(hit, mx, my);
            if (d < distance) {
                distance = d;
                best = hit;
            }
        }
        if (best == null)
            return;
        int color = best.color();
        Component name = Component.empty();
        // The name is found through the group color and stays empty when no group matches.
        for (ForceGroup group : groups)
            if ((0xff000000 | group.color()) == color) {
                name = group.name().copy();
                break;
            }
        List<Component> lines = new ArrayList<>();
        lines.add(name.copy().withStyle(s -> s.withColor(color)));
        lines.add(local("force.magnitude", "Kraft: %s", "Force: %s", forceAmount(number(best.magnitude()))));
        g.renderComponentTooltip(Minecraft.getInstance().font, lines, mx, my);
    }

    /**
     * Arrows are drawn relative to the image's top-left corner, so imageX and imageY turn them
     * into GUI coordinates for hover.
     */
    private void registerArrow(double x1, double y1, double x2, double y2, int color, double magnitude) {
        arrowHits.add(new ArrowHit(imageX + x1, imageY + y1, imageX + x2, imageY + y2, color, magnitude));
    }

    /**
     * Clusters are rebuilt right away so the next overlay draws the new reply.
     */
    public void acceptForces(DiagramForceNetwork.Reply data) {
        forceData = data;
        forceReceived = System.nanoTime();
        rebuildClusters(data);
    }

    /**
     * Drops non-finite arrows and forces with squared length under 1e-4 (length under 0.01), then
     * groups the rest by color in first-seen order. If merging throws, the color falls back to
     * pass-through clusters. If that also throws, the color gets no clusters.
     */
    private void rebuildClusters(DiagramForceNetwork.Reply data) {
        clusters.clear();
        Map<Integer, List<QueuedForceGroup.PointForce>> byColor = new LinkedHashMap<>();
        for (DiagramForceNetwork.Arrow a : data.arrows()) {
            Vector3d f = new Vector3d(a.fx(), a.fy(), a.fz());
            Vector3d pos = new Vector3d(a.x(), a.y(), a.z());
            if (f.isFinite() && pos.isFinite() && !(f.lengthSquared() < 1e-4))
                byColor.computeIfAbsent(a.color(), ignored -> new ArrayList<>()).add(new QueuedForceGroup.PointForce(pos, f));
        }
        for (Map.Entry<Integer, List<QueuedForceGroup.PointForce>> entry : byColor.entrySet()) {
            try {
                clusters.put(entry.getKey(), ForceClusterFinder.getMergedClusters(entry.getValue()));
            } catch (RuntimeException ignored) {
                try {
                    clusters.put(entry.getKey(), ForceClusterFinder.passThrough(entry.getValue()));
                } catch (RuntimeException nested) {
                }
            }
        }
    }

    /**
     * The receive time drives the stale check in massLabel.
     */
    public void acceptMass(double mass) {
        liveMass = mass;
        massReceived = System.nanoTime();
    }

    /**
     * Order matters: never received, then older than 5 s, then a non-finite mass, and only then
     * the formatted value.
     */
    private String massLabel() {
        if (massReceived == 0)
            return DiagramText.text("mass.waiting");
        if (System.nanoTime() - massReceived > 5_000_000_000L)
            return DiagramText.text("mass.stale");
        if (!Double.isFinite(liveMass))
            return DiagramText.text("mass.unavailable");
        return DiagramText.text("mass.value", number(liveMass));
    }

    private void footer(GuiGraphics g) {
        Font font = Minecraft.getInstance().font;
        int baseline = massY();
        // The mass text is cut to leave room for the "R" and "F" buttons on the right.
        g.drawString(font, font.plainSubstrByWidth(massLabel(), Math.max(1, w - 52)), x + 5, baseline, -11184811, false);
        footerButton(g, x + w - 43, baseline - 3, x + w - 29, baseline + 10, "R");
        footerButton(g, x + w - 27, baseline - 3, x + w - 13, baseline + 10, "F");
        List<ForceGroup> rows = informationRows();
        for (int i = 0; i < rows.size(); i++) {
            ForceGroup group = rows.get(i);
            // Each row sits 12 px below the last, matching infoRowAt's hit areas, and is drawn in
            // its group's color.
            int ry = baseline + 13 + i * 12;
            Reading reading = reading(0xff000000 | group.color());
            String label = group.name().getString() + ": " + readingText(reading);
            g.drawString(font, font.plainSubstrByWidth(label, Math.max(1, w - 34)), x + 5, ry, 0xff000000 | group.color(), false);
            g.drawString(font, "x", x + w - 21, ry, -6515838, false);
        }
    }

    /**
     * Draws a 1 px outline, then the label centered in the box. The pose translation applies the
     * fractional center offset, and finally keeps the pose stack balanced.
     */
    private static void footerButton(GuiGraphics g, int left, int top, int right, int bottom, String label) {
        int color = -4805224;
        Font font = Minecraft.getInstance().font;
        g.fill(left, top, right, top + 1, color);
        g.fill(left, bottom - 1, right, bottom, color);
        g.fill(left, top, left + 1, bottom, color);
        g.fill(right - 1, top, right, bottom, color);
        float textX = left + (right - left - font.width(label)) / 2.0f + 0.5f;
        float textY = top + (bottom - top - font.lineHeight) / 2.0f + 1.0f;
        g.pose().pushPose();
        try {
            g.pose().translate(textX, textY, 0.0f);
            g.drawString(font, label, 0, 0, -8291475, false);
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Uses the shown height, so compact and minimized windows only capture clicks on their visible
     * part.
     */
    public boolean contains(double mx, double my) {
        return mx >= x && my >= y && mx < x + w && my < y + displayHeight();
    }

    /**
     * Keeps the width between min(120, screen width) and the screen width, and the height at least
     * 120 or the toolbar, info rows and 80 px, capped at the screen height. It then moves the
     * window fully on screen. With sw = 300 and w = 400, w becomes 300 and x becomes 0.
     */
    public void clamp(int sw, int sh) {
        sw = Math.max(1, sw);
        sh = Math.max(1, sh);
        int minimumW = Math.min(120, sw);
        w = Math.min(Math.max(w, minimumW), sw);
        int minimumH = Math.min(sh, Math.max(120, toolbarBottom() - y + infoHeight() + 80));
        h = Math.min(Math.max(h, minimumH), sh);
        x = Math.max(0, Math.min(x, sw - w));
        y = Math.max(0, Math.min(y, sh - displayHeight()));
    }

    /**
     * Nulls the buffers so the next update builds new ones, and zeroes lastFrame to force that
     * redraw.
     */
    public void free() {
        if (scene != null)
            scene.free();
        if (outline != null)
            outline.free();
        if (result != null)
            result.free();
        scene = outline = result = null;
        lastFrame = 0;
    }

    /**
     * While another screen is open, an already drawn preview is kept as it is instead of being
     * redrawn.
     */
    private void update(ClientSubLevel sub, float pt, GuiGraphics g) {
        if (scene == null) {
            scene = AdvancedFbo.withSize(RENDER_WIDTH, RENDER_HEIGHT).addColorTextureBuffer().setDepthTextureBuffer().build(true);
            outline = AdvancedFbo.withSize(RENDER_WIDTH, RENDER_HEIGHT).addColorTextureBuffer().build(true);
            result = AdvancedFbo.withSize(RENDER_WIDTH, RENDER_HEIGHT).addColorTextureBuffer().build(true);
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null && !(mc.screen instanceof DiagramDesktopScreen) && lastFrame != 0)
            return;
        long now = System.nanoTime();
        // Re-render at most every 125 ms unless a fit was requested
        if (fitRequested || now - lastFrame >= 125_000_000L) {
            lastFrame = now;
            // Pending GUI draws are flushed before the GL state changes below.
            g.flush();
            BoundingBox3ic b = sub.getPlot().getBoundingBox();
            // Adds 1 because the box's max coordinates are inclusive block positions. A 10 x 4 x 6
            // box has a diagonal of about 12.33, so depthRadius is about 6.16.
            double dx = (double) b.maxX() - b.minX() + 1.0, dy = (double) b.maxY() - b.minY() + 1.0, dz = (double) b.maxZ() - b.minZ() + 1.0;
            double depthRadius = 0.5 * Math.sqrt(dx * dx + dy * dy + dz * dz);
            float aspect = (float) RENDER_WIDTH / RENDER_HEIGHT;
            // Adds an 8% margin around the bounding sphere with a floor of 2. Dividing by min(1,
            // aspect) widens the vertical extent when the image is taller than wide, so the sphere
            // still fits across.
            float radius = (float) Math.max(2.0, depthRadius * 1.08 / Math.min(1.0, aspect));
            double depthMargin = Math.max(2.0, depthRadius * 0.10);
            // The camera sits outside the bounding sphere by the margin, and the far plane reaches
            // past the sphere's back by the same margin.
            double cameraDistance = depthRadius + depthMargin;
            float farPlane = (float) (cameraDistance + depthRadius + depthMargin);
            Quaternionf rotation = new Quaternionf().rotateY((float) Math.toRadians(yaw)).rotateX((float) Math.toRadians(pitch));
            // Box center plus the rotated +Z offset gives the camera in plot-local coordinates.
            // That local copy is kept for project, and the copy passed to draw goes through the
            // sub-level's render pose.
            Vector3d local = new Vector3d(((double) b.minX() + b.maxX() + 1.0) / 2.0, ((double) b.minY() + b.maxY() + 1.0) / 2.0, ((double) b.minZ() + b.maxZ() + 1.0) / 2.0);
            local.add(rotation.transform(new Vector3d(0, 0, cameraDistance)));
            Vector3d camera = new Vector3d(local);
            sub.renderPose(pt).transformPosition(camera);
            Matrix4f projection = new Matrix4f().ortho(-radius * aspect, radius * aspect, -radius, radius, 0.1f, farPlane);
            arrowRotation.set(rotation);
            arrowCamera.set(local);
            arrowProjection.set(projection);
            arrowRadius = radius;
            // Bits 0, 1 and 2 of the corner index pick min or max+1 on X, Y and Z, so the loop
            // visits all eight box corners.
            if (fitRequested) {
                double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
                for (int corner = 0; corner < 8; corner++) {
                    double cx = (corner & 1) == 0 ? b.minX() : b.maxX() + 1.0;
                    double cy = (corner & 2) == 0 ? b.minY() : b.maxY() + 1.0;
                    double cz = (corner & 4) == 0 ? b.minZ() : b.maxZ() + 1.0;
                    Vector2d point = project(cx, cy, cz, RENDER_WIDTH, RENDER_HEIGHT);
                    minX = Math.min(minX, point.x);
                    maxX = Math.max(maxX, point.x);
                    minY = Math.min(minY, point.y);
                    maxY = Math.max(maxY, point.y);
                }
                // Same content size that render computes. zoom is chosen so the projected box
                // fills 90% of it. If the image fits by width and the box spans half the image
                // width, desired is 0.9 / 0.5 = 1.8.
                int cw = Math.max(1, w - 6), ch = Math.max(1, massY() - 5 - (toolbarBottom() + 3));
                double fit = Math.min((double) cw / RENDER_WIDTH, (double) ch / RENDER_HEIGHT);
                double desired = Math.min((cw * 0.90) / (Math.max(1, maxX - minX) * fit), (ch * 0.90) / (Math.max(1, maxY - minY) * fit));
                // A non-finite result leaves zoom unchanged, but the request is still cleared.
                if (Double.isFinite(desired))
                    zoom = Math.max(0.25, Math.min(4.0, desired));
                fitRequested = false;
            }

            // GL state is captured here and restored in finally. GUI drawing afterwards keeps the
            // same framebuffers, viewport, scissor, depth, blend and cull state even if the draw
            // throws.
            boolean oldDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean oldDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            boolean oldScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            boolean oldBlend = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean oldCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            int[] oldBox = new int[4];
            int[] oldViewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, oldBox);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, oldViewport);
            int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            try {
                RenderSystem.disableScissor();
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                DiagramScreen.draw(sub, pt, rotation, projection, camera, RENDER_WIDTH, RENDER_HEIGHT, scene, outline, result, 0.25f, 1.0f, 3026994, 6908261);
            } finally {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
                GL11.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
                RenderSystem.depthMask(oldDepthMask);
                if (oldDepth)
                    RenderSystem.enableDepthTest();
                else
                    RenderSystem.disableDepthTest();
                if (oldBlend)
                    RenderSystem.enableBlend();
                else
                    RenderSystem.disableBlend();
                if (oldCull)
                    RenderSystem.enableCull();
                else
                    RenderSystem.disableCull();
                if (oldScissor)
                    RenderSystem.enableScissor(oldBox[0], oldBox[1], oldBox[2], oldBox[3]);
                else
                    RenderSystem.disableScissor();
            }
        }
    }

    public void render(GuiGraphics g, ClientSubLevel sub, float pt, boolean editing) {
        // Cleared before anything is drawn so arrows from an earlier frame or mode are never
        // hoverable.
        arrowHits.clear();
        if (hasPreview() && sub != null && !sub.isRemoved())
            update(sub, pt, g);
        Minecraft mc = Minecraft.getInstance();
        int shownHeight = displayHeight();
        g.fill(x, y, x + w, y + shownHeight, DiagramSettings.paperColor(16249053));
        g.fill(x, y, x + w, y + 16, editing ? -528163 : -1120040);
        g.drawString(mc.font, mc.font.plainSubstrByWidth(name, w - 42), x + 5, y + 4, -11578793, false);
        // The mode button shows "+" when minimized and "-" otherwise.
        g.drawString(mc.font, displayMode == 2 ? "+" : "-", x + w - 28, y + 4, -8291475, false);
        g.fill(x + w - 16, y + 1, x + w - 2, y + 15, editing ? -2172986 : -1646641);
        g.drawString(mc.font, "x", x + w - 12, y + 4, -11578793, false);
        if (displayMode == 2)
            return;
        if (displayMode == 1) {
            footer(g);
            return;
        }
        renderGroups(g);
        g.flush();
        // result is null before the first redraw and after free.
        if (sub == null || sub.isRemoved() || result == null) {
            g.drawString(mc.font, mc.font.plainSubstrByWidth(DiagramText.text("structure.unavailable"), w - 12), x + 5, toolbarBottom() + 6, -11184811, false);
        } else {
            // The content area lies between the toolbar and the mass line. fit scales the render
            // to fit inside it and zoom multiplies that, so zooming in can overflow the area,
            // which the scissor then clips.
            int contentX = x + 3, contentY = toolbarBottom() + 3, contentW = w - 6, contentH = Math.max(1, massY() - 5 - contentY);
            float fit = Math.min((float) contentW / RENDER_WIDTH, (float) contentH / RENDER_HEIGHT);
            int drawWidth = Math.max(1, (int) (RENDER_WIDTH * fit * zoom)), drawHeight = Math.max(1, (int) (RENDER_HEIGHT * fit * zoom));
            clipLeft = contentX; clipTop = contentY; clipRight = contentX + contentW; clipBottom = contentY + contentH;
            // The image is centered in the content area, and this corner becomes the origin for
            // the overlay and arrow hit tests.
            float offsetX = contentX + (contentW - drawWidth) / 2f, offsetY = contentY + (contentH - drawHeight) / 2f;
            imageX = offsetX;
            imageY = offsetY;
            g.flush();
            // Depth testing and writes are off while blitting, so the image and overlay draw over
            // the GUI. Both are restored in finally.
            boolean oldDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean oldDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

            g.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH);
            g.pose().pushPose();
            try {
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                g.pose().translate(offsetX, offsetY, 0);
                DiagramScreen.renderFBO(g, result, drawWidth, drawHeight);
                drawForceOverlay(g, drawWidth, drawHeight);
                g.flush();
            } finally {
                g.pose().popPose();
                g.disableScissor();
                RenderSystem.depthMask(oldDepthMask);
                if (oldDepth)
                    RenderSystem.enableDepthTest();
                else
                    RenderSystem.disableDepthTest();
            }
        }
        footer(g);
        // The resize handle is drawn only while editing, at the corner of the full height h.
        if (editing)
            g.fill(x + w - 9, y + h - 9, x + w - 2, y + h - 2, -5989496);
    }

    /**
     * Uses the camera from the last redraw rather than the current angles, so points land where
     * the shown image has them.
     */
    private Vector2d project(double x, double y, double z, int width, int height) {
        return DiagramScreen.getScreenCoords(new Vector3d(x, y, z), arrowRotation, arrowCamera, arrowProjection, width, height);
    }

    /**
     * A first pass finds the largest visible cluster force. Each arrow is then radius × 0.55 ×
     * max(0.2, m / max) long. With max 1000 and a cluster of 100, the ratio 0.1 is raised to 0.2,
     * giving 0.11 × radius.
     */
    private void drawForceOverlay(GuiGraphics g, int width, int height) {
        if (forceData == null || System.nanoTime() - forceReceived > 5_000_000_000L || arrowRadius <= 0)
            return;
        double max = 0;
        if (showForces)
            for (Map.Entry<Integer, List<ForceClusterFinder.Cluster>> entry : clusters.entrySet()) {
                if (hiddenColors.contains(entry.getKey()))
                    continue;
                for (ForceClusterFinder.Cluster cluster : entry.getValue())
                    max = Math.max(max, cluster.force().length());
            }
        if (showForces && max > 0) for (Map.Entry<Integer, List<ForceClusterFinder.Cluster>> entry : clusters.entrySet()) {
            int color = entry.getKey();
            if (hiddenColors.contains(color))
                continue;
            for (ForceClusterFinder.Cluster cluster : entry.getValue()) {
                Vector3d force = new Vector3d(cluster.force());
                double magnitude = force.length();
                if (!force.isFinite() || magnitude < 1e-2)
                    continue;
                Vector3d origin = cluster.pos();
                Vector2d start = project(origin.x, origin.y, origin.z, width, height);
                double length = arrowRadius * 0.55 * Math.max(0.2, magnitude / max);
                Vector3d delta = new Vector3d(force).mul(length / magnitude);
                Vector2d end = project(origin.x + delta.x, origin.y + delta.y, origin.z + delta.z, width, height);
                // Arrows whose start falls outside the image are skipped; an end outside it is
                // only clipped.
                if (!Double.isFinite(start.x) || !Double.isFinite(start.y) || !Double.isFinite(end.x) || !Double.isFinite(end.y) || start.x < 0 || start.y < 0 || start.x > width || start.y > height)
                    continue;
                double dx = end.x - start.x, dy = end.y - start.y, d = Math.hypot(dx, dy);
                int sx = (int) Math.round(start.x), sy = (int) Math.round(start.y);
                // A light square framing a colored dot marks where each force acts.
                g.fill(sx - 3, sy - 3, sx + 4, sy + 4, -528163);
                g.fill(sx - 2, sy - 2, sx + 3, sy + 3, color);
                // Force points (almost) along the view axis: draw a cross or a dot instead of an arrow
                if (d < 3) {
                    // Turns the force into view space. The camera sits on the +Z side, so a
                    // negative z points away from it and gets a cross; otherwise a dot is drawn.
                    Vector3d normal = arrowRotation.transformInverse(new Vector3d(force));
                    if (normal.z < 0) {
                        line(g, sx - 3, sy - 3, sx + 3, sy + 3, color);
                        line(g, sx - 3, sy + 3, sx + 3, sy - 3, color);
                    } else {
                        g.fill(sx - 1, sy - 1, sx + 2, sy + 2, -528163);
                    }
                    // Registered as a zero-length segment so hover measures distance to the point.
                    registerArrow(sx, sy, sx, sy, color, magnitude);
                    continue;
                }
                dx /= d;
                dy /= d;
                // On-screen length is capped at 100 px. The head strokes go 6 px back along the
                // arrow and 4 px to each side.
                double visible = Math.min(d, 100.0);
                int ex = (int) Math.round(sx + dx * visible), ey = (int) Math.round(sy + dy * visible);
                line(g, sx, sy, ex, ey, color);
                line(g, ex, ey, (int) Math.round(ex - dx * 6 - dy * 4), (int) Math.round(ey - dy * 6 + dx * 4), color);
                line(g, ex, ey, (int) Math.round(ex - dx * 6 + dy * 4), (int) Math.round(ey - dy * 6 - dx * 4), color);
                registerArrow(sx, sy, ex, ey, color, magnitude);
            }
        }
        // Draws the center icon scaled to 8 px wide, centered on the projected point, and only
        // when that point falls inside the image.
        if (showCenter && Double.isFinite(forceData.cx()) && Double.isFinite(forceData.cy()) && Double.isFinite(forceData.cz())) {
            Vector2d p = project(forceData.cx(), forceData.cy(), forceData.cz(), width, height);
            if (Double.isFinite(p.x) && Double.isFinite(p.y) && p.x >= 0 && p.y >= 0 && p.x <= width && p.y <= height) {
                SimGUITextures tex = SimGUITextures.DIAGRAM_ICON_COM;
                float scale = 8f / tex.width;
                g.pose().pushPose();
                try {
                    g.pose().translate(Math.round(p.x) - 4, Math.round(p.y) - tex.height * scale / 2.0f, 0);
                    g.pose().scale(scale, scale, 1);
                    g.blit(tex.location, 0, 0, 5, tex.startX, tex.startY, tex.width, tex.height, tex.texWidth, tex.texHeight);
                } finally {
                    g.pose().popPose();
                }
            }
        }
    }

    // Bresenham line, capped at 2048 pixels
    private static void line(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // err tracks the gap between the drawn path and the true line. Each step moves along x, y
        // or both, and the cap ends the loop on very long lines before the end point is reached.
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1), sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1, err = dx - dy;
        for (int n = 0; n < 2048; n++) {
            g.fill(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2)
                break;
            // Compares twice the error against dy and dx, which keeps all the arithmetic in
            // integers.
            int twice = err * 2;
            if (twice > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (twice < dx) {
                err += dx;
                y1 += sy;
            }
        }
    }
}
