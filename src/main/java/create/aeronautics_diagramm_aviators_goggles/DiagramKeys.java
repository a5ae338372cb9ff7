/*
 * Defines the mod's client key mappings as static constants and registers some of them with the
 * game when the mod bus fires RegisterKeyMappingsEvent on the client. Every mapping shares one
 * translation category and one translation-key prefix. The four arrow-key view mappings are built
 * through a helper that restricts them to the GUI key conflict context. The remaining mappings use
 * the default-context constructor.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * All diagram-goggles keybinds live under one category. The view keys use the GUI
 * conflict context.
 */
@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DiagramKeys {

    /**
     * Translation key of the controls-menu category. It is passed to every mapping here, so they
     * are grouped together.
     */
    private static final String CATEGORY = "key.categories.createaeronauticsdiagrammaviatorsgoggles";
    /**
     * Each mapping's translation key is this prefix followed by a short name, for example the
     * prefix plus "select".
     */
    private static final String PREFIX = "key.createaeronauticsdiagrammaviatorsgoggles.";

    public static final KeyMapping SELECT =
            new KeyMapping(PREFIX + "select", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);

    public static final KeyMapping TOGGLE =
            new KeyMapping(PREFIX + "toggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CATEGORY);
    public static final KeyMapping EDIT =
            new KeyMapping(PREFIX + "edit", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CATEGORY);
    public static final KeyMapping TOOLBAR =
            new KeyMapping(PREFIX + "toolbar", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);

    /**
     * Builds an arrow-key mapping with KeyConflictContext.GUI, unlike the four mappings above,
     * which use the constructor without a context.
     */
    private static KeyMapping view(String name, int key) {
        return new KeyMapping(PREFIX + name, KeyConflictContext.GUI, InputConstants.Type.KEYSYM,
                key, CATEGORY);
    }

    public static final KeyMapping VIEW_LEFT = view("view_left", GLFW.GLFW_KEY_LEFT);
    public static final KeyMapping VIEW_RIGHT = view("view_right", GLFW.GLFW_KEY_RIGHT);
    public static final KeyMapping VIEW_UP = view("view_up", GLFW.GLFW_KEY_UP);
    public static final KeyMapping VIEW_DOWN = view("view_down", GLFW.GLFW_KEY_DOWN);

    /**
     * Runs once on the mod bus during client setup, and registers only the three mappings listed
     * below.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(SELECT);
        event.register(TOGGLE);
        event.register(EDIT);
        // TOOLBAR and the view keys are not added to the controls menu.
    }
}
