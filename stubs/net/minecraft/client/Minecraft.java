// Stand-in for the Minecraft client: starts the loader, joins an in-process world, runs ticks and frames, and takes the host's input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    /** The GUI layers drawn over the world, as registered by mods. */
    public final List<LayeredDraw.Layer> guiLayers = new ArrayList<>();

    private final Window window;
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final UUID profileId = UUID.randomUUID();
    private final Set<Integer> keysDown = new HashSet<>();
    private IntegratedServer server;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private double mouseX, mouseY;

    /** Starts the client in the game folder: window, options, then the mod loader with config in gameDir/config. */
    public Minecraft(Path gameDir) {
        System.setProperty("java.awt.headless", "true");
        instance = this;
        // The window is fixed at 1280 by 720 with GUI scale 2, whereas the game sizes it from its
        // launch settings and options.
        window = new Window(1280, 720, 2);
        options = new Options(gameDir.resolve("options.txt"));
        font = new Font();
        try {
            ModLoader.load(Dist.CLIENT, gameDir.resolve("config"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** The local world's server; null while connected to a server by address. */
    public IntegratedServer getSingleplayerServer() {
        return currentServer == null ? server : null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Setting null leaves no screen here, whereas the game opens the title screen when no level is
     * loaded.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** The window changed size: the open screen is laid out again, as the game does. */
    public void resize(int width, int height) {
        window.setSize(width, height);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Joins the in-process server in a dimension; with an address it counts as a remote server, else as the local world. */
    public void join(IntegratedServer server, ServerData address, ResourceKey<Level> dimension) {
        disconnect();
        this.server = server;
        currentServer = address;
        ServerLevel serverLevel = server.getLevel(dimension);
        ServerPlayer serverPlayer = new ServerPlayer(profileId, serverLevel);
        serverLevel.players().add(serverPlayer);
        level = new ClientLevel(dimension);
        player = new LocalPlayer(profileId, level);
        // The client holds the server player directly, so no packets pass between them as they
        // would over a real connection.
        connection = new ClientPacketListener(serverPlayer);
        syncSubLevels();
    }

    public void disconnect() {
        if (connection == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        connection.getServerPlayer().serverLevel().players().remove(connection.getServerPlayer());
        setScreen(null);
        server = null;
        currentServer = null;
        connection = null;
        level = null;
        player = null;
    }

    private void syncSubLevels() {
        SubLevelContainer.getContainer(level).sync(SubLevelContainer.getContainer(server.getLevel(level.dimension())));
    }

    /** One game tick: the server first, then the client level and the client. */
    public void tick() {
        // The server ticks on this thread just before the client, whereas the game runs the
        // integrated server on its own thread, so the order is not fixed there.
        if (server != null) {
            server.tickServer();
            syncSubLevels();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the GUI layers with no screen open, else the screen. */
    public GuiGraphics renderFrame() {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        // Layers get a fixed partial tick of 1 and options.hideGui is not checked; the game skips
        // the HUD when the GUI is hidden and still draws it beneath an open screen.
        if (screen == null) for (LayeredDraw.Layer layer : guiLayers) layer.render(graphics, runsNormally -> 1.0f);
        else screen.render(graphics, (int) mouseX, (int) mouseY, 1.0f);
        graphics.flush();
        return graphics;
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    /**
     * F3 is not handled here, unlike the game, where it toggles the debug overlay.
     */
    public void keyPress(int key) {
        keysDown.add(key);
        if (screen != null) {
            screen.keyPressed(key, 0, 0);
            return;
        }
        InputConstants.Key input = InputConstants.getKey(key, 0);
        KeyMapping.set(input, true);
        KeyMapping.click(input);
    }

    public void keyRelease(int key) {
        keysDown.remove(key);
        KeyMapping.set(InputConstants.getKey(key, 0), false);
    }

    public void typeChar(char character) {
        if (screen != null) screen.charTyped(character, 0);
    }

    public void mouseMove(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public void mouseClick(double x, double y, int button) {
        mouseMove(x, y);
        if (screen != null) {
            screen.mouseClicked(x, y, button);
            return;
        }
        InputConstants.Key input = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(input, true);
        KeyMapping.click(input);
    }

    public void mouseDrag(double x, double y, int button) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseMove(x, y);
        if (screen != null) screen.mouseDragged(x, y, button, dx, dy);
    }

    public void mouseRelease(double x, double y, int button) {
        mouseMove(x, y);
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
        if (screen != null) screen.mouseReleased(x, y, button);
    }

    public void mouseScroll(double x, double y, double vertical) {
        mouseMove(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0, vertical);
    }
}
