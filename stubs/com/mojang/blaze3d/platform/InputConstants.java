// Stand-in for Minecraft's InputConstants: keys and mouse buttons by GLFW code, with their translation names.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_F = GLFW.GLFW_KEY_F;
    public static final int KEY_C = GLFW.GLFW_KEY_C;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;

    private InputConstants() {
    }

    public static Key getKey(int keysym, int scancode) {
        // The scancode argument is ignored here; Minecraft's getKey falls back to the scancode
        // type, which this stub lacks, when the keysym is -1.
        return Type.KEYSYM.getOrCreate(keysym);
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, ignored -> new Key(this, value, name(value)));
        }

        private String name(int value) {
            if (this == MOUSE)
                return "key.mouse." + switch (value) { case 0 -> "left"; case 1 -> "right"; case 2 -> "middle"; default -> value + 1; };
            // GLFW_KEY_LEFT_SHIFT becomes key.keyboard.left.shift, as the game names its keys.
            for (Field field : GLFW.class.getFields()) {
                try {
                    if (field.getName().startsWith("GLFW_KEY_") && !field.getName().equals("GLFW_KEY_LAST") && field.getInt(null) == value)
                        return "key.keyboard." + field.getName().substring(9).toLowerCase(Locale.ROOT).replace('_', '.');
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                }
            }
            return "key.keyboard.unknown";
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** Letters and digits show as themselves in capitals; other keys through their translation. */
        public Component getDisplayName() {
            // Minecraft asks GLFW for the key's name in the current layout, while this stub goes
            // only by the length of the name's last part.
            String last = name.substring(name.lastIndexOf('.') + 1);
            return type == Type.KEYSYM && last.length() == 1
                    ? Component.literal(last.toUpperCase(Locale.ROOT))
                    : Component.translatable(name);
        }
    }
}
