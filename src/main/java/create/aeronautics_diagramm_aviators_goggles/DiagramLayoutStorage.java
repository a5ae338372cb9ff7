/*
 * Remembers each diagram HUD window's position, size, zoom, rotation, toggles and hidden force
 * colours in a properties file in the config directory. Entries are keyed by world or server,
 * dimension and structure UUID. On every client tick, the file is read once, the current scope is
 * computed, and a newly seen window receives its saved state before its live state is captured.
 * Changes mark the store dirty, and a dirty store is written at most once every two seconds. A
 * write happens at once when the scope changes or the player logs out. The hidden-colour set is
 * read and written through reflection on the window's hiddenColors field.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/**
 * Stores local HUD placement and display state by world/server context, dimension and
 * structure UUID.
 */
@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, value = Dist.CLIENT)
public final class DiagramLayoutStorage {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds entries for every scope, including those loaded from the file, not just the current
     * one. The whole map is written on each save.
     */
    private static final Map<String, State> SAVED = new HashMap<>();
    /**
     * Maps each tracked window instance to its storage key, compared by identity. A new window
     * object under the same UUID therefore counts as unseen and gets the saved state applied.
     */
    private static final Map<DiagramWindow, String> ACTIVE = new IdentityHashMap<>();
    /**
     * Null when the field is missing or cannot be made accessible. In that case filters are
     * neither saved nor restored.
     */
    private static final Field FILTERS = filterField();

    /**
     * Set before the file is read, so a failed load is not retried during the session.
     */
    private static boolean loaded;
    /**
     * Set whenever SAVED changes, and cleared only after a successful write.
     */
    private static boolean dirty;
    /**
     * Scope seen on the previous tick, or null when no world or server is active.
     */
    private static String context;
    /**
     * System.nanoTime of the last write attempt, used to throttle routine saves.
     */
    private static long lastAttempt;
    /**
     * Makes the filter warning appear at most once.
     */
    private static boolean filterWarning;

    private DiagramLayoutStorage() {}

    /**
     * A hidden value of null means the filters could not be read, so they are left untouched on
     * apply. An empty set means nothing is hidden.
     */
    private record State(int x, int y, int w, int h, double zoom, float yaw, float pitch,
            boolean forces, boolean center, Set<Integer> hidden) {
        /**
         * Writes eleven semicolon-separated fields, for example
         * "v1;10;20;200;150;1.0;45.0;-30.0;true;false;3,7". Colours are sorted so the same set
         * always encodes the same way. Null becomes "_" and an empty set becomes an empty last
         * field.
         */
        String encode() {
            String colors = hidden == null ? "_" : hidden.stream().sorted().map(String::valueOf)
                    .collect(Collectors.joining(","));
            return "v1;" + x + ";" + y + ";" + w + ";" + h + ";" + zoom + ";" + yaw + ";" + pitch
                    + ";" + forces + ";" + center + ";" + colors;
        }

        static State decode(String value) {
            // The limit of -1 keeps a trailing empty field, so an empty colour list still yields
            // eleven parts.
            String[] p = value.split(";", -1);
            if (p.length != 11 || !p[0].equals("v1")) {
                throw new IllegalArgumentException("Unsupported layout format");
            }
            int x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]), w = Integer.parseInt(p[3]),
                    h = Integer.parseInt(p[4]);
            double zoom = Double.parseDouble(p[5]);
            float yaw = Float.parseFloat(p[6]), pitch = Float.parseFloat(p[7]);
            // Any parse or range failure throws IllegalArgumentException, which includes
            // NumberFormatException, so load can skip that single entry.
            if (x < 0 || x > 100000 || y < 0 || y > 100000 || w < 1 || w > 32768 || h < 1
                    || h > 32768 || !Double.isFinite(zoom) || zoom < 0.25D || zoom > 4D
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch) || pitch < -90F
                    || pitch > 90F) {
                throw new IllegalArgumentException("Invalid layout values");
            }
            // Checked explicitly because Boolean.parseBoolean turns any text other than "true"
            // into false.
            if ((!p[8].equals("true") && !p[8].equals("false"))
                    || (!p[9].equals("true") && !p[9].equals("false"))) {
                throw new IllegalArgumentException("Invalid toggle");
            }
            Set<Integer> colors = null;
            if (!p[10].equals("_")) {
                colors = new HashSet<>();
                if (!p[10].isEmpty()) {
                    String[] parts = p[10].split(",");
                    if (parts.length > 256) {
                        throw new IllegalArgumentException("Too many filters");
                    }
                    for (String part : parts) {
                        colors.add(Integer.parseInt(part));
                    }
                }
                // An immutable copy, so equality against a freshly captured State compares
                // contents.
                colors = Set.copyOf(colors);
            }
            return new State(x, y, w, h, zoom, yaw, pitch, Boolean.parseBoolean(p[8]),
                    Boolean.parseBoolean(p[9]), colors);
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("diagram-goggles-layouts.properties");
    }

    /**
     * Decodes each property separately: a bad entry is counted and skipped, while the others still
     * load.
     */
    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path path = file();
        if (!Files.exists(path)) {
            return;
        }
        try {
            // Files larger than 4,000,000 bytes are rejected entirely and nothing is loaded.
            if (Files.size(path) > 4_000_000L) {
                throw new IOException("Layout file exceeds 4 MB");
            }
            Properties properties = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            int invalid = 0;
            for (String key : properties.stringPropertyNames()) {
                try {
                    SAVED.put(key, State.decode(properties.getProperty(key)));
                } catch (IllegalArgumentException ignored) {
                    invalid++;
                }
            }
            if (invalid > 0) {
                LOGGER.warn("[DiagramLayouts] Ignored {} invalid layout entries", invalid);
            }
        } catch (IOException | IllegalArgumentException exception) {
            LOGGER.warn("[DiagramLayouts] Could not load layouts", exception);
        }
    }

    /**
     * Returns null when there is no level or player, or when neither an integrated server nor a
     * remote server entry exists. An example result is "local:<absolute world
     * path>|minecraft:overworld".
     */
    private static String scope(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            return null;
        }
        String world;
        if (mc.getSingleplayerServer() != null) {
            world =
                    "local:" + mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                            .toAbsolutePath().normalize();
        } else if (mc.getCurrentServer() != null) {
            world = "server:" + mc.getCurrentServer().ip;
        } else {
            return null;
        }
        return world + "|" + mc.level.dimension().location();
    }

    /**
     * Base64 keeps the scope's colons, slashes and pipes out of the property key. The UUID follows
     * a dot.
     */
    private static String key(String scope, UUID id) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(scope.getBytes(StandardCharsets.UTF_8)) + "." + id;
    }

    /**
     * Returns null rather than throwing when the field is absent or reflection is refused.
     */
    private static Field filterField() {
        try {
            Field field = DiagramWindow.class.getDeclaredField("hiddenColors");
            return field.trySetAccessible() ? field : null;
        } catch (NoSuchFieldException | RuntimeException exception) {
            return null;
        }
    }

    private static void warnFilters(Exception exception) {
        if (filterWarning) {
            return;
        }
        filterWarning = true;
        LOGGER.warn("[DiagramLayouts] Individual force filters cannot be saved; other layout settings remain available",
                exception);
    }

    /**
     * Copies only Integer elements into an immutable set, so later changes to the window's own set
     * do not alter a captured State. It returns null when the field cannot be read.
     */
    private static Set<Integer> readFilters(DiagramWindow window) {
        if (FILTERS == null) {
            warnFilters(null);
            return null;
        }
        try {
            Object value = FILTERS.get(window);
            if (!(value instanceof Set<?> set)) {
                return null;
            }
            Set<Integer> copy = new HashSet<>();
            for (Object color : set) {
                if (color instanceof Integer integer) {
                    copy.add(integer);
                }
            }
            return Set.copyOf(copy);
        } catch (IllegalAccessException | RuntimeException exception) {
            warnFilters(exception);
            return null;
        }
    }

    /**
     * Mutates the window's existing set in place instead of replacing the field. A null colour set
     * leaves the window's filters unchanged.
     */
    private static void writeFilters(DiagramWindow window, Set<Integer> colors) {
        if (colors == null) {
            return;
        }
        try {
            // Called before the filter set is accessed.
            window.centerButtonContains(-1.0D, -1.0D);
            if (FILTERS == null) {
                warnFilters(null);
                return;
            }
            Object value = FILTERS.get(window);
            if (value instanceof Set<?>) {
                @SuppressWarnings("unchecked")
                Set<Integer> target = (Set<Integer>) value;
                target.clear();
                target.addAll(colors);
            }
        } catch (IllegalAccessException | RuntimeException exception) {
            warnFilters(exception);
        }
    }

    private static State capture(DiagramWindow window) {
        window.centerButtonContains(-1.0D, -1.0D);
        return new State(window.x, window.y, window.w, window.h, window.zoom, window.yaw,
                window.pitch, window.showForces, window.showCenter, readFilters(window));
    }

    /**
     * Filters are written after the plain fields, and clamp receives the current GUI-scaled screen
     * size only after everything else is set.
     */
    private static void apply(DiagramWindow window, State state, Minecraft mc) {
        window.x = state.x();
        window.y = state.y();
        window.w = state.w();
        window.h = state.h();
        window.zoom = state.zoom();
        window.yaw = state.yaw();
        window.pitch = state.pitch();
        window.showForces = state.forces();
        window.showCenter = state.center();
        writeFilters(window, state.hidden());
        window.clamp(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    /**
     * Only a state that differs by record equality replaces the stored one, so unchanged ticks
     * never mark the store dirty.
     */
    private static void remember(DiagramWindow window, String key) {
        State state = capture(window);
        if (!state.equals(SAVED.get(key))) {
            SAVED.put(key, state);
            dirty = true;
        }
    }

    private static void captureActive() {
        for (Map.Entry<DiagramWindow, String> entry : ACTIVE.entrySet()) {
            remember(entry.getKey(), entry.getValue());
        }
    }

    /**
     * LOWEST priority makes this run after other handlers of the same post-tick event, so windows
     * they add or change this tick are seen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ClientTickEvent.Post event) {
        load();
        Minecraft mc = Minecraft.getInstance();
        String next = scope(mc);
        // On a scope change, live states are saved under their old keys and written at once before
        // tracking is dropped.
        if (!Objects.equals(context, next)) {
            // A world/server/dimension change is a hard boundary. Persist before releasing windows.
            captureActive();
            save(true);
            ACTIVE.clear();
            context = next;
        }
        if (next == null) {
            // Even with no scope, throttled pending changes are still flushed.
            save(false);
            return;
        }

        Set<DiagramWindow> current = Collections.newSetFromMap(new IdentityHashMap<>());
        current.addAll(DiagramHud.WINDOWS.values());
        Iterator<Map.Entry<DiagramWindow, String>> iterator = ACTIVE.entrySet().iterator();
        // A window gone from the HUD has its final state captured before it is forgotten.
        while (iterator.hasNext()) {
            Map.Entry<DiagramWindow, String> entry = iterator.next();
            if (!current.contains(entry.getKey())) {
                remember(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
        for (Map.Entry<UUID, DiagramWindow> entry : DiagramHud.WINDOWS.entrySet()) {
            DiagramWindow window = entry.getValue();
            if (!ACTIVE.containsKey(window)) {
                String id = key(next, entry.getKey());
                State previous = SAVED.get(id);
                // Saved state is applied before the first capture, so the window's defaults do not
                // overwrite it.
                if (previous != null) {
                    apply(window, previous, mc);
                }
                ACTIVE.put(window, id);
            }
            remember(window, ACTIVE.get(window));
        }
        save(false);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        captureActive();
        save(true);
        ACTIVE.clear();
        context = null;
    }

    /**
     * A routine save waits two seconds after the last attempt. For example, with an attempt at
     * time t, a change at t+0.5s is written at the first tick at or after t+2s. lastAttempt
     * updates even when the write fails, so retries follow the same spacing.
     */
    private static void save(boolean immediate) {
        if (!dirty) {
            return;
        }
        long now = System.nanoTime();
        if (!immediate && now - lastAttempt < 2_000_000_000L) {
            return;
        }
        lastAttempt = now;
        Path target = file();
        // The data is written to a sibling .tmp file and then moved over the target. The move is
        // atomic where the file system supports it and a plain replace otherwise.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            Properties data = new Properties();
            for (Map.Entry<String, State> entry : SAVED.entrySet()) {
                data.setProperty(entry.getKey(), entry.getValue().encode());
            }
            try (BufferedWriter writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                data.store(writer, "Diagram HUD layouts by world/server, dimension and structure UUID");
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (IOException exception) {
            LOGGER.warn("[DiagramLayouts] Could not save layouts", exception);
        }
    }
}
