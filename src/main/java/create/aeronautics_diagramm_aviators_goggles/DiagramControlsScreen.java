/*
 * Edits the key bindings of the eight diagram controls over a parent screen, and returns to that
 * screen on close. init lays out one label, one key button and one reset button for each visible
 * row, starting at the scroll offset. Clicking a key button sets selected, which turns on capture
 * mode. In capture mode the next key or mouse button goes to assign, while typed characters and
 * scrolling are swallowed. Each change is saved at once through the game options.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DiagramControlsScreen extends Screen {
    private final Screen parent;
    private record Binding(KeyMapping mapping, String de, String en) {}
    private final List<Binding> bindings = List.of(
            new Binding(DiagramKeys.SELECT, "Struktur auswählen / abwählen", "Select / deselect structure"),
            new Binding(DiagramKeys.TOGGLE, "Diagramme ein-/ausblenden", "Show / hide diagrams"),
            new Binding(DiagramKeys.EDIT, "Bearbeitungsmodus öffnen / schließen", "Open / close edit mode"),
            new Binding(DiagramKeys.TOOLBAR, "Bedienleiste ein-/ausblenden", "Show / hide toolbar"),
            new Binding(DiagramKeys.VIEW_LEFT, "Ansicht nach links drehen", "Rotate view left"),
            new Binding(DiagramKeys.VIEW_RIGHT, "Ansicht nach rechts drehen", "Rotate view right"),
            new Binding(DiagramKeys.VIEW_UP, "Ansicht nach oben neigen", "Tilt view up"),
            new Binding(DiagramKeys.VIEW_DOWN, "Ansicht nach unten neigen", "Tilt view down"));
    /**
     * Indexed by binding, not by row. Only the entries for rows now on screen are non-null, so
     * refreshLabels skips the rest.
     */
    private final Button[] keyButtons = new Button[bindings.size()];
    /**
     * Index of the binding waiting for a new key, or -1 when none is waiting.
     */
    private int selected = -1;
    private int scroll, visibleRows, left, contentWidth, labelWidth, keyWidth, resetWidth;
    private static final int ROW_TOP = 42, ROW_HEIGHT = 24;

    public DiagramControlsScreen(Screen parent) {
        super(DiagramSettings.text("Diagramm-Tastenbelegungen", "Diagram key bindings")); this.parent = parent;
    }
    public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}
    private Component label(int index) { Binding b = bindings.get(index); return DiagramSettings.text(b.de(), b.en()); }
    /**
     * The capturing row shows the prompt and every other visible row shows its current key, so
     * this must run after any change to selected or to a key.
     */
    private void refreshLabels() {
        for (int i = 0; i < bindings.size(); i++)
            if (keyButtons[i] != null) keyButtons[i].setMessage(i == selected
                    ? DiagramSettings.text("> Taste drücken <", "> Press a key <")
                    : bindings.get(i).mapping().getTranslatedKeyMessage());
    }
    @Override protected void init() {
        // clearWidgets has already removed the old buttons, so their slots are emptied before only
        // the new rows are filled.
        Arrays.fill(keyButtons, null);
        // At width 400: contentWidth = min(560, 384) = 384, left = 8, keyWidth = 96, resetWidth =
        // 76 and labelWidth = 384 - 96 - 76 - 12 = 200. The floors keep tiny windows from giving
        // zero or negative sizes.
        contentWidth = Math.max(1, Math.min(560, width - 16));
        left = (width - contentWidth) / 2;
        keyWidth = Math.max(40, Math.min(112, contentWidth / 4));
        resetWidth = Math.max(40, Math.min(80, contentWidth / 5));
        labelWidth = Math.max(1, contentWidth - keyWidth - resetWidth - 12);
        // Height 240 gives (240 - 96) / 24 = 6 of the 8 rows. At least one row is laid out even on
        // a very short screen.
        visibleRows = Math.max(1, Math.min(bindings.size(), Math.max(0, height - 96) / ROW_HEIGHT));
        // After a resize this re-clamps the kept offset so that scroll + visibleRows never passes
        // the end; with 8 bindings and 6 rows it lies in 0..2.
        scroll = Math.max(0, Math.min(scroll, bindings.size() - visibleRows));
        for (int row = 0; row < visibleRows; row++) {
            final int index = scroll + row, y = ROW_TOP + row * ROW_HEIGHT;
            // The handlers capture the binding index, not the row. The empty message is filled in
            // by refreshLabels at the end of init.
            keyButtons[index] = addRenderableWidget(Button.builder(Component.empty(), b -> { selected = index; refreshLabels(); })
                    .bounds(left + labelWidth + 4, y, keyWidth, 20).build());
            addRenderableWidget(Button.builder(DiagramSettings.text("Standard", "Reset"), b -> {
                selected = -1; assign(index, bindings.get(index).mapping().getDefaultKey());
            }).bounds(left + labelWidth + keyWidth + 8, y, resetWidth, 20).build());
        }
        int backWidth = Math.max(1, Math.min(160, width - 16));
        addRenderableWidget(Button.builder(DiagramSettings.text("Zurück", "Back"), b -> onClose())
                .bounds((width - backWidth) / 2, height - 26, backWidth, 20).build());
        refreshLabels();
    }
    private void rebuild() { clearWidgets(); init(); }
    private void assign(int index, InputConstants.Key key) {
        // Releases the mapping and drains queued clicks, so a press counted under the old key does
        // not fire afterwards. resetMapping then rebuilds the key lookup before the options are
        // saved.
        KeyMapping mapping = bindings.get(index).mapping(); mapping.setDown(false); mapping.setKey(key);
        while (mapping.consumeClick()) {} KeyMapping.resetMapping(); minecraft.options.save(); selected = -1; refreshLabels();
    }
    @Override public boolean keyPressed(int key, int scan, int mods) {
        // Esc only cancels capture and can never be bound; any other key becomes the binding.
        if (selected >= 0) { if (key == InputConstants.KEY_ESCAPE) { selected = -1; refreshLabels(); return true; }
            assign(selected, InputConstants.getKey(key, scan)); return true; }
        return super.keyPressed(key, scan, mods);
    }
    @Override public boolean charTyped(char character, int modifiers) {
        if (selected >= 0) return true; return super.charTyped(character, modifiers);
    }
    @Override public boolean mouseClicked(double mx, double my, int button) {
        // During capture, any mouse button anywhere becomes the binding, and the click never
        // reaches the buttons.
        if (selected >= 0) { assign(selected, InputConstants.Type.MOUSE.getOrCreate(button)); return true; }
        return super.mouseClicked(mx, my, button);
    }
    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (selected >= 0) return true;
        if (vertical != 0 && bindings.size() > visibleRows) {
            // A positive vertical value scrolls one row toward the top, clamped to 0..size -
            // visibleRows. The layout is rebuilt only when the offset actually moves.
            int next = Math.max(0, Math.min(bindings.size() - visibleRows, scroll + (vertical > 0 ? -1 : 1)));
            if (next != scroll) { scroll = next; rebuild(); }
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }
    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xEE202833);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFFFFFFF);
        Component hint = selected >= 0 ? DiagramSettings.text("Neue Taste drücken; Esc bricht ab.", "Press a new key; Esc cancels.")
                : DiagramSettings.text("Zum Ändern auf die aktuelle Taste klicken.", "Click the current key to change it.");
        g.drawCenteredString(font, hint, width / 2, 26, 0xFFC6CCD3);
        for (int row = 0; row < visibleRows; row++) {
            int index = scroll + row, y = ROW_TOP + row * ROW_HEIGHT;
            g.drawString(font, font.plainSubstrByWidth(label(index).getString(), labelWidth), left, y + 6, index == selected ? 0xFFFFDC80 : 0xFFFFFFFF, false);
        }
        if (bindings.size() > visibleRows) {
            String range = (scroll + 1) + "–" + (scroll + visibleRows) + " / " + bindings.size();
            g.drawCenteredString(font, DiagramSettings.text("Mausrad: weitere Belegungen • " + range, "Scroll for more bindings • " + range), width / 2, height - 43, 0xFFC6CCD3);
        }
        super.render(g, mx, my, pt);
        // Shows the full, possibly truncated label, but only outside capture, over the label
        // column, and within a row's 20 px rather than the 4 px gap below it.
        if (selected < 0 && mx >= left && mx < left + labelWidth && my >= ROW_TOP) { int row = (my - ROW_TOP) / ROW_HEIGHT; if (row >= 0 && row < visibleRows && my < ROW_TOP + row * ROW_HEIGHT + 20) g.renderTooltip(font, label(scroll + row), mx, my); }
    }
    @Override public void onClose() {
        selected = -1;
        // Releases and drains every mapping, so nothing pressed here fires in the game, then saves
        // and returns to the parent.
        for (Binding b : bindings) { b.mapping().setDown(false); while (b.mapping().consumeClick()) {} }
        minecraft.options.save(); minecraft.setScreen(parent);
    }
}
