// Stand-in for NeoForge's key mapping registration: registered mappings are listed in the controls.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> listed;

    public RegisterKeyMappingsEvent(List<KeyMapping> listed) {
        this.listed = listed;
    }

    public void register(KeyMapping mapping) {
        listed.add(mapping);
    }
}
