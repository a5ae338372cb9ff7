// Stand-in for NeoForge's PacketDistributor: delivers payloads in process, encoded and decoded by their registered codecs.
package net.neoforged.neoforge.network;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Not connected to a server");
        deliver(PayloadRegistrar.TO_SERVER, payload, connection.getServerPlayer());
    }

    /** Reaches the local client when it is this player's connection; other players have no client here. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null && minecraft.getConnection().getServerPlayer() == player)
            deliver(PayloadRegistrar.TO_CLIENT, payload, minecraft.player);
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(Map<ResourceLocation, PayloadRegistrar.Registration<?>> registry, CustomPacketPayload payload, Player receiver) {
        var registration = (PayloadRegistrar.Registration<T>) registry.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("No handler for " + payload.type().id() + " in this direction");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        // The handler runs at once on the calling thread, not sent over a connection; NeoForge
        // sends the packet and by default runs handlers later on the main thread.
        registration.handler().handle(registration.codec().decode(buffer), () -> receiver);
    }
}
