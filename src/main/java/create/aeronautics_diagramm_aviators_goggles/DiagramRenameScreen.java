/*
 * Modal prompt that renames one diagram window. It seeds an edit box with the window's current
 * name and mirrors each edit into a draft. On save it writes the stripped text both to the window
 * and to DiagramNames under the structure UUID, then returns to the parent screen. Cancel goes
 * back without changes.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class DiagramRenameScreen extends Screen {
    private final Screen parent;
    private final UUID structure;
    private final DiagramWindow window;
    private EditBox input;
    /**
     * Kept apart from the edit box so that typed text survives init() running again, for example
     * on resize, because init refills the box from draft.
     */
    private String draft;

    public DiagramRenameScreen(Screen parent, UUID structure, DiagramWindow window) {
        super(DiagramText.component("rename.title"));
        this.parent = parent;
        this.structure = structure;
        this.window = window;
        this.draft = window.name;
    }

    @Override
    protected void init() {
        // At most 280 wide, with a 15 px margin on each side on narrow screens; for example, a 200
        // px screen gives a 170 px box.
        int width = Math.min(280, this.width - 30);
        int left = (this.width - width) / 2;
        int top = this.height / 2;
        this.input = new EditBox(this.font, left, top - 10, width, 20, DiagramText.component("rename.display_name"));
        this.input.setMaxLength(80);
        this.input.setValue(this.draft);
        this.input.setResponder(value -> this.draft = value);
        this.addRenderableWidget(this.input);
        this.setInitialFocus(this.input);
        // The two buttons split the width with a 6 px gap: at 280 each is 137 wide, and Cancel
        // starts at left + 143.
        this.addRenderableWidget(Button.builder(DiagramText.component("rename.save"), button -> save())
                .bounds(left, top + 20, (width - 6) / 2, 20)
                .build());
        this.addRenderableWidget(Button.builder(DiagramText.component("rename.cancel"), button -> onClose())
                .bounds(left + (width + 6) / 2, top + 20, (width - 6) / 2, 20)
                .build());
    }

    private void save() {
        String value = this.input.getValue().strip();
        // Blank or whitespace-only input is refused, and the screen stays open.
        if (value.isEmpty()) {
            return;
        }
        // Updates the open window at once as well as storing the name for the structure.
        this.window.name = value;
        DiagramNames.set(this.structure, value);
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the prompt is open.
        return false;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter and keypad Enter confirm the new name.
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
            // Returning true keeps Enter from reaching the edit box or the default handlers.
            save();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A translucent dark overlay replaces the default screen background.
        g.fill(0, 0, this.width, this.height, 0xB0202833);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(this.font, DiagramText.component("rename.heading"),
                this.width / 2, this.height / 2 - 36, 0xFFFFFFFF);
    }
}
