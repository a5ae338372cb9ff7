/*
 * Non-pausing screen with a column of controls for DiagramSettings: an opacity slider, a link to
 * the key bindings screen, buttons to cycle the window size, toggle automatic rows and toggle
 * economy mode, a reset and Done. Each button changes its setting and then relabels itself from
 * the new value. Settings are saved before switching to the key bindings screen, on close, and
 * whenever the screen is removed. The column is at most 310 wide and centred for 184 px of
 * content.
 */
package create.aeronautics_diagramm_aviators_goggles;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Compact client-only general settings for the diagram HUD. */
public final class DiagramSettingsScreen extends Screen {
    private final Screen parent;

    public DiagramSettingsScreen(Screen parent) {
        super(DiagramSettings.text("Diagramm-Einstellungen", "Diagram settings"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private Component sizeLabel() {
        // Both switches map the same index to a label and must stay in step with the 0..2 range
        // used by DiagramSettings.
        String size = switch (DiagramSettings.size()) {
            case 0 -> "Klein";
            case 2 -> "Groß";
            default -> "Mittel";
        };
        String englishSize = switch (DiagramSettings.size()) {
            case 0 -> "Small";
            case 2 -> "Large";
            default -> "Medium";
        };
        return DiagramSettings.text("Neue Fenster: " + size, "New windows: " + englishSize);
    }

    private Component rowsLabel() {
        return DiagramSettings.autoRows()
                ? DiagramSettings.text("Neue pN-Zeilen: automatisch zeigen", "New pN rows: show automatically")
                : DiagramSettings.text("Neue pN-Zeilen: zunächst verborgen", "New pN rows: initially hidden");
    }

    private Component profileLabel() {
        return DiagramSettings.economy()
                ? DiagramSettings.text("Aktualisierung: Sparsam", "Updates: Economy")
                : DiagramSettings.text("Aktualisierung: Standard", "Updates: Standard");
    }

    @Override
    protected void init() {
        // At most 310 wide with an 8 px margin per side, and never below 1.
        int width = Math.max(1, Math.min(310, this.width - 16));
        int left = (this.width - width) / 2;
        // Centres 184 px of widgets but keeps top at 24 or more so the title fits 18 px above; a
        // 240 px screen gives top 28.
        int top = Math.max(24, (this.height - 184) / 2);
        this.addRenderableWidget(new OpacitySlider(left, top, width));
        this.addRenderableWidget(Button.builder(
                DiagramSettings.text("Tastenbelegungen …", "Key bindings …"), button -> {
                    // Saves before the key bindings screen replaces this one.
                    DiagramSettings.save();
                    this.minecraft.setScreen(new DiagramControlsScreen(this));
                }).bounds(left, top + 24, width, 20).build());
        this.addRenderableWidget(Button.builder(sizeLabel(), button -> {
            DiagramSettings.cycleSize();
            // The label is rebuilt from the stored value, so it always shows the state after the
            // change.
            button.setMessage(sizeLabel());
        }).bounds(left, top + 48, width, 20).build());
        this.addRenderableWidget(Button.builder(rowsLabel(), button -> {
            DiagramSettings.toggleAutoRows();
            button.setMessage(rowsLabel());
        }).bounds(left, top + 72, width, 20).build());
        this.addRenderableWidget(Button.builder(profileLabel(), button -> {
            DiagramSettings.toggleEconomy();
            button.setMessage(profileLabel());
        }).bounds(left, top + 96, width, 20).build());
        this.addRenderableWidget(Button.builder(
                DiagramSettings.text("Allgemeine Einstellungen zurücksetzen", "Reset general settings"),
                button -> {
                    DiagramSettings.reset();
                    // Rebuilding the widgets makes the slider and every label show the reset
                    // values.
                    this.clearWidgets();
                    this.init();
                }).bounds(left, top + 132, width, 20).build());
        this.addRenderableWidget(Button.builder(DiagramSettings.text("Fertig", "Done"), button -> onClose())
                .bounds(left, top + 160, width, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Filled before super.render so the widgets are drawn on top.
        g.fill(0, 0, this.width, this.height, 0xEE202833);
        // Same formula as in init, so the title sits just above the slider.
        int top = Math.max(24, (this.height - 184) / 2);
        g.drawCenteredString(this.font, this.title, this.width / 2, top - 18, 0xFFFFFFFF);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() { DiagramSettings.save(); this.minecraft.setScreen(this.parent); }
    /**
     * Also saves when the screen is left without onClose, for example when another screen replaces
     * it.
     */
    @Override public void removed() { DiagramSettings.save(); super.removed(); }

    private static final class OpacitySlider extends AbstractSliderButton {
        OpacitySlider(int x, int y, int width) {
            // The slider starts at the stored opacity, which is already in the 0..1 range the
            // slider uses.
            super(x, y, width, 20, Component.empty(), DiagramSettings.opacity());
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(DiagramSettings.text("Hintergrund-Deckkraft: ", "Background opacity: ").copy()
                    .append(Math.round(this.value * 100.0) + "%"));
        }

        @Override
        protected void applyValue() { DiagramSettings.opacity(this.value); }
    }
}
