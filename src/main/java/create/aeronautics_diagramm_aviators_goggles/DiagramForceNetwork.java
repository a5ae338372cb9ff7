/*
 * Defines the data carried between client and server for force diagrams, and registers how it is
 * sent. A client sends a Request naming a structure and a token. The server handler passes it to
 * DiagramForceServer.request. The server later answers with a Reply that echoes both values and
 * carries a centre point and a list of force Arrows. Received replies go to the replaceable
 * receiver callback.
 */
package create.aeronautics_diagramm_aviators_goggles;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = DiagramGogglesMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD)
public final class DiagramForceNetwork {

    /**
     * One force to draw: a group name, an ARGB colour, the point where the force acts (x, y, z)
     * and the force vector (fx, fy, fz).
     */
    public record Arrow(
            String name,
            int color,
            double x,
            double y,
            double z,
            double fx,
            double fy,
            double fz
    ) {
    }

    /**
     * The token is not read by the server; it is only copied back into the Reply so the asker can
     * match answers to requests.
     */
    public record Request(
            UUID structure,
            long token
    ) implements CustomPacketPayload {

        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(DiagramGogglesMod.MOD_ID, "force_request")
        );

        /**
         * Decode and encode must read and write the same fields in the same order: the UUID first,
         * then the long.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override
            public Request decode(RegistryFriendlyByteBuf buffer) {
                return new Request(buffer.readUUID(), buffer.readLong());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Request payload) {
                buffer.writeUUID(payload.structure());
                buffer.writeLong(payload.token());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Reply(
            UUID structure,
            long token,
            String status,
            double cx,
            double cy,
            double cz,
            List<Arrow> arrows
    ) implements CustomPacketPayload {

        public static final Type<Reply> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(DiagramGogglesMod.MOD_ID, "force_reply")
        );

        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = new StreamCodec<>() {
            @Override
            public Reply decode(RegistryFriendlyByteBuf buffer) {
                UUID structure = buffer.readUUID();
                long token = buffer.readLong();
                // The 80-character limit here must match the limit used by encode; a longer status
                // fails.
                String status = buffer.readUtf(80);
                double cx = buffer.readDouble();
                double cy = buffer.readDouble();
                double cz = buffer.readDouble();

                // The arrow count is checked before anything is allocated, so a corrupt or hostile
                // count cannot force a huge loop; 0 is accepted and gives an empty list.
                int count = buffer.readVarInt();
                if (count < 0 || count > 128)
                    throw new IllegalArgumentException("Invalid arrow count");

                List<Arrow> arrows = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    arrows.add(new Arrow(
                            buffer.readUtf(128),
                            buffer.readInt(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble()
                    ));
                }

                // List.copyOf makes the arrow list of a received Reply unmodifiable.
                return new Reply(structure, token, status, cx, cy, cz, List.copyOf(arrows));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Reply payload) {
                buffer.writeUUID(payload.structure());
                buffer.writeLong(payload.token());
                buffer.writeUtf(payload.status(), 80);
                buffer.writeDouble(payload.cx());
                buffer.writeDouble(payload.cy());
                buffer.writeDouble(payload.cz());
                // The count is written as a varint, and the decoder rejects anything above 128, so
                // senders must keep the list at 128 arrows or fewer.
                buffer.writeVarInt(payload.arrows().size());

                for (Arrow arrow : payload.arrows()) {
                    buffer.writeUtf(arrow.name(), 128);
                    buffer.writeInt(arrow.color());
                    buffer.writeDouble(arrow.x());
                    buffer.writeDouble(arrow.y());
                    buffer.writeDouble(arrow.z());
                    buffer.writeDouble(arrow.fx());
                    buffer.writeDouble(arrow.fy());
                    buffer.writeDouble(arrow.fz());
                }
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The default does nothing, so replies that arrive before anything else is assigned are
     * dropped; any code in this package can replace it.
     */
    static Consumer<Reply> receiver = reply -> {
    };

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version string is shared by both payloads; client and server must use the
        // same value to connect.
        var registrar = event.registrar("diagram_forces_1");

        registrar.playToServer(
                Request.TYPE,
                Request.CODEC,
                (payload, context) -> {
                    // Requests whose context player is not a ServerPlayer are ignored without a
                    // reply.
                    if (context.player() instanceof ServerPlayer player)
                        DiagramForceServer.request(player, payload);
                }
        );

        // The client handler only forwards the payload to whatever receiver is set when the reply
        // arrives.
        registrar.playToClient(
                Reply.TYPE,
                Reply.CODEC,
                (payload, context) -> receiver.accept(payload)
        );
    }
}
