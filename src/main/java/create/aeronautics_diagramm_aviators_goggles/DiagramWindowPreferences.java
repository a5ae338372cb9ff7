/*
 * Keeps per-device diagram window settings (display mode, view angles and hidden info colors) in a
 * properties file in the config directory. Entries are keyed by world or server, dimension and
 * structure UUID. The file is read lazily once into an in-memory Properties, and every setter
 * updates that copy and then rewrites the whole file through a temp file. Getters return defaults
 * or null when there is no key, and they clamp or reject malformed stored values instead of
 * throwing.
 */
package create.aeronautics_diagramm_aviators_goggles;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/** Client-side, per-device diagram preferences. */
public final class DiagramWindowPreferences {
    /**
     * Yaw and pitch as returned by view, with pitch always within [-90, 90].
     */
    public record Angles(float yaw, float pitch) {}

    private static final Properties DATA = new Properties();
    private static boolean loaded;

    private DiagramWindowPreferences() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("diagram-goggles-window-preferences.properties");
    }

    private static void load() {
        if (loaded) return;
        // The flag is set before reading, so a failed load is not retried.
        loaded = true;
        if (!Files.exists(file())) return; // first run: do not manufacture an empty config on disk
        try (BufferedReader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            DATA.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.getLogger().warn("Could not load diagram window preferences", e);
        }
    }

    /**
     * Returns null, which disables both reading and writing, when the UUID or the world is
     * missing, or when the client has neither a single-player server nor a current server entry.
     */
    private static String key(UUID id) {
        if (id == null) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Scope the key by the local world or the server it belongs to.
        String origin;
        if (mc.getSingleplayerServer() != null) {
            var worldPath = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            origin = "local:" + worldPath;
        } else if (mc.getCurrentServer() != null) {
            origin = "server:" + mc.getCurrentServer().ip;
        } else { return null; }
        // Include the current dimension as well.
        origin += "|" + mc.level.dimension().location();
        // URL-safe Base64 without padding reduces the path or address to letters, digits, '-' and
        // '_'. Because of this, the origin cannot contain the '.' separators that form keys like
        // "<origin>.<uuid>.mode".
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(origin.getBytes(StandardCharsets.UTF_8)) + "." + id;
    }

    public static int mode(UUID id) {
        load();
        String k = key(id);
        if (k == null) return 0;
        // Stored values are clamped into 0..2: "5" reads as 2, "-1" reads as 0, and unparsable
        // text reads as 0.
        try { return Math.max(0, Math.min(2, Integer.parseInt(DATA.getProperty(k + ".mode", "0")))); }
        catch (NumberFormatException e) { return 0; }
    }

    public static void mode(UUID id, int displayMode) {
        load();
        String k = key(id);
        if (k == null) return;
        DATA.setProperty(k + ".mode", Integer.toString(Math.max(0, Math.min(2, displayMode))));
        save();
    }

    public static Angles view(UUID id) {
        load();
        String k = key(id);
        if (k == null) return null;
        String value = DATA.getProperty(k + ".view");
        if (value == null) return null;
        try {
            // Exactly two finite values are allowed, with pitch in [-90, 90].
            String[] p = value.split(",");
            // Trailing empty parts are dropped by split, so "12.5," yields one part and is
            // rejected, as is "1,2,3".
            if (p.length != 2) return null;
            float yaw = Float.parseFloat(p[0]), pitch = Float.parseFloat(p[1]);
            return Float.isFinite(yaw) && Float.isFinite(pitch) && pitch >= -90F && pitch <= 90F ? new Angles(yaw, pitch) : null;
        } catch (NumberFormatException e) { return null; }
    }

    public static void view(UUID id, float yaw, float pitch) {
        load();
        String k = key(id);
        if (k == null || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
        // Pitch is clamped before storing, so 120 is saved as 90; yaw is stored unbounded.
        DATA.setProperty(k + ".view", yaw + "," + Math.max(-90F, Math.min(90F, pitch)));
        save();
    }

    public static Set<Integer> hiddenInfo(UUID id) {
        load();
        String k = key(id);
        Set<Integer> out = new HashSet<>();
        if (k == null) return out;
        String value = DATA.getProperty(k + ".hiddenInfo", "");
        if (value.isEmpty()) return out;
        // Bound local-config work.
        String[] colors = value.split(",");
        // More than 256 entries discards the whole list, not just the excess. Single unparsable
        // tokens are skipped.
        if (colors.length > 256) return out;
        for (String token : colors) try { out.add(Integer.parseInt(token)); } catch (NumberFormatException ignored) {}
        return out;
    }

    public static void hiddenInfo(UUID id, Set<Integer> hidden) {
        load();
        String k = key(id);
        if (k == null) return;
        // Sorting keeps the stored text the same for equal sets. An empty set stores "", which
        // reads back as an empty set.
        DATA.setProperty(k + ".hiddenInfo", hidden.stream().sorted()
                .map(String::valueOf).collect(Collectors.joining(",")));
        save();
    }

    private static void save() {
        Path f = file();
        Path temp = f.resolveSibling(f.getFileName() + ".tmp");
        try {
            Files.createDirectories(f.getParent());
            // Replace only a fully written temp file.
            try (BufferedWriter writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                DATA.store(writer, "Diagram window preferences");
            }
            // The atomic move is tried first; where the file system lacks it, a plain replacing
            // move is used. Any I/O failure is logged, and the in-memory values are kept.
            try { Files.move(temp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException atomicFailure) { Files.move(temp, f, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException e) { LogUtils.getLogger().warn("Could not save diagram window preferences", e); }
    }
}
