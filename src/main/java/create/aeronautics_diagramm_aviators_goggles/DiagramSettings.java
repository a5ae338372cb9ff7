/*
 * Holds the HUD's general preferences in static fields, loaded lazily from a properties file by
 * the first getter or setter and written back by save(). Setters clamp or toggle values in memory
 * only. toggleToolbar and reset save at once, while other changes wait for an explicit save(). The
 * size index 0–2 picks the dimensions of new windows, and economy mode lengthens the force and
 * mass delays. Also picks German or English literal text from the client language.
 */
package create.aeronautics_diagramm_aviators_goggles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/** Local client preferences for the diagram HUD. */
public final class DiagramSettings {
    /**
     * Set before reading, so a missing or unreadable file is not retried and the defaults stay in
     * effect.
     */
    private static boolean loaded;
    /**
     * The default maps to alpha round(0.9333… × 255) = 238 in paperColor.
     */
    private static double opacity = 0.9333333333333333;
    /**
     * Index 0, 1 or 2 for the size of new windows; see newWidth and newHeight.
     */
    private static int size = 1;
    private static boolean autoRows = true;
    private static boolean economy;
    private static boolean toolbar = true;

    private DiagramSettings() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("diagram-goggles-general.properties");
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        if (!Files.exists(file())) return;
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException exception) {
            LoggerFactory.getLogger(DiagramSettings.class).warn("Could not load diagram general settings", exception);
            // If the read fails, every field keeps its default.
            return;
        }
        try {
            double loadedOpacity = Double.parseDouble(properties.getProperty("backgroundOpacity", "0.9333333333333333"));
            // Out-of-range values are clamped, so 1.5 becomes 1.0; NaN or infinity keeps the
            // previous value.
            if (Double.isFinite(loadedOpacity)) opacity = Math.max(0.0, Math.min(1.0, loadedOpacity));
        } catch (NumberFormatException ignored) {
            // Keep the existing value when the file contains malformed data.
        }
        // Clamped to 0..2, so 5 becomes 2 and -1 becomes 0.
        try { size = Math.max(0, Math.min(2, Integer.parseInt(properties.getProperty("newWindowSize", "1")))); }
        catch (NumberFormatException ignored) { /* Keep the in-memory value. */ }
        autoRows = bool(properties, "autoInfoRows", true);
        economy = bool(properties, "economy", false);
        toolbar = bool(properties, "toolbarVisible", true);
    }

    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // Only the exact lowercase strings count; "TRUE" or a missing key gives the fallback.
        return "true".equals(value) ? true : "false".equals(value) ? false : fallback;
    }


    public static Component text(String german, String english) {
        // Any language code starting with "de", such as de_de or de_at, selects the German string.
        return Component.literal(Minecraft.getInstance().options.languageCode.toLowerCase(Locale.ROOT).startsWith("de") ? german : english);
    }
    public static double opacity() { load(); return opacity; }

    public static void opacity(double value) {
        load();
        // Non-finite values are ignored; the change is in memory until save().
        if (Double.isFinite(value)) opacity = Math.max(0.0, Math.min(1.0, value));
    }

    /** Applies the shared HUD-background opacity to a fixed-RGB RRGGBB paper colour. */
    public static int paperColor(int rgb) {
        // Opacity becomes the alpha byte: at the default 0.9333… it is 238 (0xEE), so 0x336699
        // becomes 0xEE336699.
        return (int) Math.round(opacity() * 255.0) << 24 | (rgb & 0x00FF_FFFF);
    }

    /** Decimal places used for displayed values. */
    public static int decimals() { return 2; }
    public static int size() { load(); return size; }
    /**
     * Wraps 0 → 1 → 2 → 0.
     */
    public static void cycleSize() { load(); size = (size + 1) % 3; }
    /**
     * For example, size 2 gives a 300 × 230 window; any other index than 0 or 2 gives 220 × 170.
     */
    public static int newWidth() { return switch (size()) { case 0 -> 180; case 2 -> 300; default -> 220; }; }
    public static int newHeight() { return switch (size()) { case 0 -> 140; case 2 -> 230; default -> 170; }; }
    public static boolean autoRows() { load(); return autoRows; }
    public static void toggleAutoRows() { load(); autoRows = !autoRows; }
    public static boolean economy() { load(); return economy; }
    public static void toggleEconomy() { load(); economy = !economy; }
    /**
     * Economy mode raises both delays: 9 to 19 here and 4 to 9 for mass.
     */
    public static int forceDelay() { return economy() ? 19 : 9; }
    public static int massDelay() { return economy() ? 9 : 4; }
    public static boolean toolbar() { load(); return toolbar; }
    /**
     * Unlike the other toggles, this one is persisted at once.
     */
    public static void toggleToolbar() { load(); toolbar = !toolbar; save(); }
    /** Restores the general values only; window layouts/selections live in their separate files. */
    public static void reset() { load(); opacity = 0.9333333333333333; size = 1; autoRows = true; economy = false; toolbar = true; save(); }
    public static void save() {
        // Loading first means an untouched session writes the file's values back, not the
        // defaults.
        load();
        // A fresh table is written, so any other keys in the file are dropped.
        Properties properties = new Properties();
        properties.setProperty("backgroundOpacity", Double.toString(opacity));
        properties.setProperty("newWindowSize", Integer.toString(size));
        properties.setProperty("autoInfoRows", Boolean.toString(autoRows));
        properties.setProperty("economy", Boolean.toString(economy));
        properties.setProperty("toolbarVisible", Boolean.toString(toolbar));
        Path target = file();
        // Same temporary-file-then-move scheme as the selection store, so a failed write keeps the
        // old file.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                properties.store(writer, "General diagram settings; does not contain structure layouts");
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            LoggerFactory.getLogger(DiagramSettings.class).warn("Could not save diagram general settings", exception);
        }
    }
}
