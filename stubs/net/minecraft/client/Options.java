// Stand-in for Minecraft's Options: language, hidden GUI and the key mappings, saved to options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public String languageCode = "en_us";
    public boolean hideGui;
    /** The mappings listed in the controls menu. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Path file;

    public Options(Path file) {
        this.file = file;
    }

    public void save() {
        List<String> lines = new ArrayList<>(List.of("lang:" + languageCode));
        for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.getKey().getName());
        try {
            Files.write(file, lines);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
