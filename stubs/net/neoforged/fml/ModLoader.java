// Stand-in for the FML loader: finds mods by their mods.toml, builds them with their bus, registers their subscribers and posts the loading events.
package net.neoforged.fml;

import com.moandjiezana.toml.Toml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static IEventBus modBus;

    private ModLoader() {
    }

    /** Loads every mod named by a META-INF/neoforge.mods.toml on the class path. */
    public static void load(Dist dist, Path configDir) throws IOException {
        FMLEnvironment.dist = dist;
        FMLPaths.CONFIGDIR.set(Files.createDirectories(configDir));
        // One bus is shared by every mod here, while FML gives each mod container its own bus.
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Set<String> modIds;
            try (InputStream in = url.openStream()) {
                modIds = new Toml().read(in).getTables("mods").stream().map(mod -> mod.getString("modId")).collect(Collectors.toSet());
            }
            for (Class<?> type : scan(url, loader)) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && modIds.contains(mod.value())) construct(type);
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && modIds.contains(subscriber.modid()) && Arrays.asList(subscriber.value()).contains(dist))
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options.keyMappings));
            modBus.post(new RegisterGuiLayersEvent(Minecraft.getInstance().guiLayers));
        }
        commonSetup();
        // Tab contents are built once here, at load, while NeoForge posts this event whenever the
        // game rebuilds creative tab contents.
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB)
            modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab)), tab));
    }

    /** Posts common setup and then runs the work mods enqueued during it. */
    public static void commonSetup() {
        // Listeners run in turn on the calling thread here, while FML dispatches common setup to
        // mods in parallel.
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
    }

    /** The classes of the class-path root that holds the mods.toml, as the loader scans a mod file. */
    private static List<Class<?>> scan(URL modsToml, ClassLoader loader) throws IOException {
        Path root;
        try {
            root = Path.of(modsToml.toURI()).getParent().getParent();
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                try {
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                } catch (ClassNotFoundException | LinkageError exception) {
                    throw new IOException("Could not load " + name, exception);
                }
            }
        }
        return classes;
    }

    private static void construct(Class<?> type) {
        try {
            // Only a public constructor taking exactly the event bus is accepted here, while FML
            // can also inject the mod container or the Dist, or take no arguments.
            type.getConstructor(IEventBus.class).newInstance(modBus);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not construct mod " + type.getName(), exception);
        }
    }
}
