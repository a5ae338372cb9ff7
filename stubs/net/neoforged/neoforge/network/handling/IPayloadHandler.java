// Stand-in for NeoForge's payload handler: runs for each payload received.
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
