// Stand-in for NeoForge's DeferredRegister: items named now and created into BuiltInRegistries.ITEM at registration.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public final class DeferredRegister {
    private DeferredRegister() {
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static final class Items {
        private final String namespace;
        private final Map<DeferredItem<?>, Supplier<? extends Item>> entries = new LinkedHashMap<>();

        private Items(String namespace) {
            this.namespace = namespace;
        }

        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            DeferredItem<I> item = new DeferredItem<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
            entries.put(item, factory);
            return item;
        }

        public void register(IEventBus bus) {
            // Fills on every RegisterEvent post and allows several buses; NeoForge fills only for
            // the item registry and refuses a second bus.
            bus.addListener(RegisterEvent.class, event -> entries.forEach(Items::fill));
        }

        @SuppressWarnings("unchecked")
        private static <I extends Item> void fill(DeferredItem<I> item, Supplier<? extends Item> factory) {
            item.value = BuiltInRegistries.ITEM.register(item.getId(), (I) factory.get());
        }
    }
}
