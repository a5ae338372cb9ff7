/*
 * Keeps an ordered map from structure UUID to display name for each scope string, all in one
 * shared Properties file in the config directory. The file is read once, lazily, on first use.
 * scope() builds the key from the singleplayer world path or the server address plus the
 * dimension, and every key of a scope starts with an encoded prefix. read() returns entries in the
 * stored order, followed by any keys missing from it. save() replaces all keys of one scope and
 * rewrites the whole file through a temporary file.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/** Stores the user's selected structures outside world saves by singleplayer/server and dimension. */
final class DiagramSelectionStore {
    /**
     * Holds entries for all scopes together; each save writes the entire table.
     */
    private static final Properties DATA = new Properties();
    /**
     * Set before reading, so a missing, oversized or unreadable file is not tried again and the
     * in-memory table stays authoritative.
     */
    private static boolean loaded;

    private DiagramSelectionStore() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("diagram-goggles-selections.properties");
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        if (!Files.exists(file())) return;
        try {
            // Files over 4 MB are refused and logged instead of loaded.
            if (Files.size(file()) > 4_000_000L) throw new IOException("Selection file exceeds 4 MB");
            try (BufferedReader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
                DATA.load(reader);
            }
        } catch (IOException | IllegalArgumentException exception) {
            LogUtils.getLogger().warn("Could not load diagram selections", exception);
        }
    }

    static String scope(Minecraft minecraft) {
        // Null means no scope, which read() answers with an empty map and save() ignores.
        if (minecraft.level == null || minecraft.player == null) return null;
        final String base;
        if (minecraft.getSingleplayerServer() != null) {
            base = "local:" + minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        } else if (minecraft.getCurrentServer() != null) {
            // Uses the address string of the current server entry.
            base = "server:" + minecraft.getCurrentServer().ip;
        } else {
            return null;
        }
        // The dimension id, such as minecraft:the_nether, is appended after a '|' so each
        // dimension keeps its own selections.
        return base + "|" + minecraft.level.dimension().location();
    }

    private static String prefix(String scope) {
        // URL-safe Base64 without padding never contains '.', so the trailing dot ends the prefix
        // and no scope's prefix can start another scope's keys.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(scope.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static Map<UUID, String> read(String scope) {
        load();
        LinkedHashMap<UUID, String> result = new LinkedHashMap<>();
        if (scope == null) return result;
        String rootPrefix = prefix(scope);
        // A comma-joined list of UUIDs written by save(); it fixes the display order.
        String order = DATA.getProperty(rootPrefix + "order", "");
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (!order.isEmpty()) Collections.addAll(candidates, order.split(","));
        // Sorting the keys puts entries missing from the order list after the listed ones in
        // ascending text order; the LinkedHashSet keeps each id at its first position only.
        for (String key : new TreeSet<>(DATA.stringPropertyNames())) {
            if (key.startsWith(rootPrefix) && !key.equals(rootPrefix + "order")) {
                candidates.add(key.substring(rootPrefix.length()));
            }
        }
        for (String text : candidates) {
            try {
                // The order key itself is excluded above, and other non-UUID text fails here.
                UUID id = UUID.fromString(text);
                String name = DATA.getProperty(rootPrefix + id);
                // Ids in the order list with no name key are skipped.
                if (name != null) result.put(id, name);
            } catch (IllegalArgumentException ignored) {
                // Skip malformed entries instead of failing UI startup.
            }
        }
        return result;
    }

    static void save(String scope, Map<UUID, String> selections) {
        if (scope == null) return;
        load();
        String rootPrefix = prefix(scope);
        // Every key of this scope, the order key included, is removed first, so structures dropped
        // from selections also vanish from the file.
        for (String key : new ArrayList<>(DATA.stringPropertyNames())) {
            if (key.startsWith(rootPrefix)) DATA.remove(key);
        }
        // An empty map still writes an empty order key for the scope.
        DATA.setProperty(rootPrefix + "order", selections.keySet().stream()
                .map(UUID::toString).collect(Collectors.joining(",")));
        selections.forEach((id, name) -> DATA.setProperty(rootPrefix + id, name));

        Path target = file();
        // Writing to a sibling .tmp file and then moving it over the target means a failed write
        // leaves the previous file in place.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                DATA.store(writer, "Selected diagram structures by world/server and dimension");
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replace where the file system has no atomic move.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // On failure only a warning is logged; the in-memory table keeps the new values.
            LogUtils.getLogger().warn("Could not save diagram selections", exception);
        }
    }
}
