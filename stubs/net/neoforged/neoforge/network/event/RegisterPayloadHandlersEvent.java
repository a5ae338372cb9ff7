// Stand-in for NeoForge's payload registration event: hands out registrars for a network version.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** Client and server are one process here, so both sides always share the version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
