// Stand-in for Minecraft's Language: en_us, then the client's language, from assets/*/lang on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

public final class Language {
    private static Language instance;
    private final String code;
    private final Map<String, String> table = new HashMap<>();

    private Language(String code) {
        this.code = code;
        read("en_us");
        if (!code.equals("en_us")) read(code);
    }

    /** The client's languageCode picks the table; it is read again when the code changes. */
    public static synchronized Language getInstance() {
        Minecraft minecraft = Minecraft.getInstance();
        String code = minecraft == null ? "en_us" : minecraft.options.languageCode;
        // The table is rebuilt here whenever the options' code differs from the loaded one, while
        // Minecraft installs a new instance when resources reload after a language change.
        if (instance == null || !instance.code.equals(code)) instance = new Language(code);
        return instance;
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    private void read(String language) {
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                List<Path> namespaces;
                try (Stream<Path> list = Files.list(Path.of(url.toURI()))) {
                    namespaces = list.toList();
                }
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang").resolve(language + ".json");
                    if (!Files.exists(file)) continue;
                    try (Reader reader = Files.newBufferedReader(file)) {
                        table.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() {}.getType()));
                    }
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Could not read language " + language, exception);
        }
    }
}
