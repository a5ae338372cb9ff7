/*
 * Registers a request/reply payload pair that lets a client wearing the diagram goggles ask the
 * server for the mass of one sub-level by UUID. The server handler checks the head slot, throttles
 * each player by game time, looks the sub-level up in the player's level container and answers
 * with a MassReply that carries the request's token back unchanged. A mass that cannot be read is
 * sent as NaN. On the client, each reply goes to the replaceable static receiver, which drops
 * replies until it is assigned.
 */
package create.aeronautics_diagramm_aviators_goggles;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-to-client mass transport for the diagram HUD. */
public final class DiagramNetwork {
    /**
     * Game time of the last accepted request per player; weak keys let an entry vanish once the
     * player object is otherwise unreferenced.
     */
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();
    /**
     * Client-side sink for replies, package-private so other classes can assign it; the default
     * no-op discards them.
     */
    static Consumer<MassReply> receiver = reply -> {};

    private DiagramNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Payload version string handed to NeoForge's registrar for both payloads below.
        PayloadRegistrar registrar = event.registrar("diagram_mass_1");
        registrar.playToServer(MassRequest.TYPE, MassRequest.CODEC, (request, context) -> {
            // Requests without a server player are ignored, and no reply is sent.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Players not wearing the goggles in the head slot get no reply at all, not even a NaN
            // one.
            if (!player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.DIAGRAM_AVIATORS_GOGGLES.get())) return;

            // At most one request per player every two game ticks.
            long now = player.serverLevel().getGameTime();
            Long last = LAST_REQUEST.get(player);
            // Example: accepted at 100, a request at 101 gives 1 < 2 and is dropped, one at 102 is
            // accepted; if game time is lower than the stored stamp, the request is accepted and
            // the stamp is reset.
            if (last != null && now >= last && now - last < 2L) return;
            // Only accepted requests move the stamp, so dropped ones do not extend the wait.
            LAST_REQUEST.put(player, now);

            SubLevelContainer container = SubLevelContainer.getContainer(player.level());
            SubLevel subLevel = container == null ? null : container.getSubLevel(request.structure());
            // Stays NaN for a missing container, an unknown, removed or untracked sub-level, or an
            // absent or invalid mass tracker.
            double mass = Double.NaN;
            // Only answer for live sub-levels the requesting player is tracking.
            if (subLevel instanceof ServerSubLevel serverSubLevel
                    && !serverSubLevel.isRemoved()
                    && serverSubLevel.getTrackingPlayers().contains(player.getUUID())) {
                MassData tracker = serverSubLevel.getMassTracker();
                if (tracker != null && !tracker.isInvalid()) {
                    double value = tracker.getMass();
                    // Negative, infinite or NaN masses are not forwarded, so the client sees NaN
                    // rather than a bad number.
                    if (Double.isFinite(value) && value >= 0.0) mass = value;
                }
            }

            // The token is echoed so the client can match the reply to its request.
            PacketDistributor.sendToPlayer(player, new MassReply(request.structure(), request.token(), mass));
        });
        // Runs on the client and hands the reply to whichever receiver is assigned when it
        // arrives.
        registrar.playToClient(MassReply.TYPE, MassReply.CODEC, (reply, context) -> receiver.accept(reply));
    }

    /**
     * structure is the sub-level UUID; the server never reads token, it only copies it into the
     * reply.
     */
    public record MassRequest(UUID structure, long token) implements CustomPacketPayload {
        public static final Type<MassRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(DiagramGogglesMod.MOD_ID, "mass_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MassRequest> CODEC =
                new StreamCodec<RegistryFriendlyByteBuf, MassRequest>() {
                    @Override
                    public MassRequest decode(RegistryFriendlyByteBuf buf) {
                        // Read order must mirror encode: UUID, then long.
                        return new MassRequest(buf.readUUID(), buf.readLong());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, MassRequest payload) {
                        buf.writeUUID(payload.structure());
                        buf.writeLong(payload.token());
                    }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * mass is NaN when the server could not provide a valid value.
     */
    public record MassReply(UUID structure, long token, double mass) implements CustomPacketPayload {
        public static final Type<MassReply> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(DiagramGogglesMod.MOD_ID, "mass_reply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MassReply> CODEC =
                new StreamCodec<RegistryFriendlyByteBuf, MassReply>() {
                    @Override
                    public MassReply decode(RegistryFriendlyByteBuf buf) {
                        // Read order must mirror encode: UUID, long, then double.
                        return new MassReply(buf.readUUID(), buf.readLong(), buf.readDouble());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, MassReply payload) {
                        buf.writeUUID(payload.structure());
                        buf.writeLong(payload.token());
                        buf.writeDouble(payload.mass());
                    }
                };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
