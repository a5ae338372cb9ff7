/*
 * Client-side HUD for force diagrams. Each client tick, tick keeps one DiagramWindow per structure
 * selected in DiagramSelection, and throws all windows away when the level changes. It also
 * handles the toolbar, show/hide and edit key presses, then ticks DiagramMassClient. A GUI layer
 * drawn above all others calls renderHud. renderHud checks the drawing conditions and calls draw,
 * which positions and renders each window with its client sub-level.
 */
package create.aeronautics_diagramm_aviators_goggles;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import foundry.veil.api.client.render.VeilLevelPerspectiveRenderer;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, value = Dist.CLIENT)
public final class DiagramHud {
    /**
     * Windows are keyed by structure UUID; LinkedHashMap keeps creation order, which is the draw
     * order.
     */
    static final LinkedHashMap<UUID, DiagramWindow> WINDOWS = new LinkedHashMap<>();
    /**
     * The level seen on the previous tick; a different level means a world change or disconnect.
     */
    private static ClientLevel lastLevel;
    /**
     * Global show/hide switch, flipped by the toggle key and forced on by the edit key.
     */
    static boolean visible = true;

    static boolean wearing() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.DIAGRAM_AVIATORS_GOGGLES.get());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ignored) {
        Minecraft mc = Minecraft.getInstance();
        // Windows are freed and dropped on any level change, including to null, because their
        // structure UUIDs belong to the old level.
        if (lastLevel != mc.level) {
            WINDOWS.values().forEach(DiagramWindow::free);
            WINDOWS.clear();
            lastLevel = mc.level;
        }

        // Windows for structures no longer selected are freed first; then each newly selected
        // structure gets a new window.
        Map<UUID, String> selected = DiagramSelection.selectedStructures();
        var iterator = WINDOWS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (!selected.containsKey(entry.getKey())) {
                entry.getValue().free();
                iterator.remove();
            }
        }
        for (var entry : selected.entrySet()) {
            if (!WINDOWS.containsKey(entry.getKey())) {
                int i = WINDOWS.size();
                // New windows cascade from the count of windows present: with 2 already open, the
                // new one starts at (58, 74).
                var window = new DiagramWindow(DiagramNames.get(entry.getKey(), entry.getValue()), 10 + i * 24, 30 + i * 22);
                window.bindStructure(entry.getKey());
                WINDOWS.put(entry.getKey(), window);
            }
        }

        // The consumeClick loops drain every press queued since the last tick. Presses made while
        // a screen is open or without a level are used up, not kept.
        while (DiagramKeys.TOOLBAR.consumeClick()) {
            if (mc.level != null && mc.screen == null) DiagramSettings.toggleToolbar();
        }
        while (DiagramKeys.TOGGLE.consumeClick()) {
            if (mc.level != null && mc.screen == null) {
                visible = !visible;
                if (mc.player != null) {
                    // The message is German when the game language code starts with "de",
                    // otherwise English; it shows in the action bar (true).
                    boolean de = mc.options.languageCode.toLowerCase(Locale.ROOT).startsWith("de");
                    String message = visible
                            ? (de ? "Diagramme eingeblendet" : "Diagrams shown")
                            : (de ? "Diagramme ausgeblendet" : "Diagrams hidden");
                    mc.player.displayClientMessage(Component.literal(message), true);
                }
            }
        }
        // The edit key only opens the desktop screen while the goggles are worn, and it makes the
        // diagrams visible so the screen does not open onto hidden windows.
        while (DiagramKeys.EDIT.consumeClick()) {
            if (mc.level != null && mc.screen == null && wearing()) {
                visible = true;
                mc.setScreen(new DiagramDesktopScreen());
            }
        }

        // DiagramMassClient.tick runs every client tick, even without a level or goggles.
        DiagramMassClient.tick();
    }

    private static void renderHud(GuiGraphics graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();

        // Nothing is drawn under any open screen, with the GUI hidden, over the debug screen, when
        // hidden or not worn, without a level, or during a Veil perspective render.
        if (mc.screen != null
                || mc.options.hideGui
                || mc.getDebugOverlay().showDebugScreen()
                || !visible
                || !wearing()
                || mc.level == null
                || VeilLevelPerspectiveRenderer.isRenderingPerspective()) {
            return;
        }

        // Batched draws are flushed before the pose push and again after drawing, so earlier and
        // later GUI elements are not drawn with this layer's pose state.
        graphics.flush();
        graphics.pose().pushPose();

        try {
            draw(graphics, partialTick, false);
        } finally {
            // The nested finally pops the pose even if the final flush throws, keeping the pose
            // stack balanced.
            try {
                graphics.flush();
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    @EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Layers {

        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            // registerAboveAll puts the diagrams over every other HUD layer.
            event.registerAboveAll(
                    ResourceLocation.fromNamespaceAndPath(DiagramGogglesMod.MOD_ID, "diagram_hud"),
                    (graphics, deltaTracker) ->
                            DiagramHud.renderHud(
                                    graphics,
                                    deltaTracker.getGameTimeDeltaPartialTick(false)
                            )
            );
        }
    }

    static void draw(GuiGraphics graphics, float partialTick, boolean editing) {
        Minecraft mc = Minecraft.getInstance();
        // draw repeats the visibility, goggles, level and perspective checks, so they also apply
        // to callers other than renderHud; the editing flag is only passed on to the windows.
        if (!visible || !wearing() || mc.level == null || VeilLevelPerspectiveRenderer.isRenderingPerspective()) return;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        for (var entry : WINDOWS.entrySet()) {
            DiagramWindow window = entry.getValue();
            // Each window is clamped to the current GUI-scaled screen size every frame, so a
            // resize or GUI-scale change cannot leave it off-screen.
            window.clamp(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            SubLevel sub = container == null ? null : container.getSubLevel(entry.getKey());
            // A structure that is missing on the client, or not a ClientSubLevel, is passed as
            // null; the window still renders and must handle that.
            window.render(graphics, sub instanceof ClientSubLevel client ? client : null, partialTick, editing);
        }
    }
}
