/*
 * Checks that the force diagram reply and the mass reply come back equal after being encoded and
 * decoded through one buffer, including NaN, negative and minimum long values. It also checks the
 * reply codec's limits: a status of 80 'ä' characters with 128 arrows passes, 81 characters fail
 * on encode, and 129 arrows make the round trip throw.
 */
package create.aeronautics_diagramm_aviators_goggles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import create.aeronautics_diagramm_aviators_goggles.DiagramForceNetwork.Arrow;
import create.aeronautics_diagramm_aviators_goggles.DiagramForceNetwork.Reply;

import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    /**
     * Decodes from the same buffer it encoded into, so any field that is written one way and read
     * back another breaks equality.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }

    /**
     * Arrow fields vary with the index, so both the order and the content of the list are
     * compared.
     */
    private static Reply reply(String status, int arrows) {
        return new Reply(UUID.randomUUID(), -42, status, 1.5, Double.NaN, -7,
                IntStream.range(0, arrows).mapToObj(i -> new Arrow("Lift " + i, 0xFF33AA55 + i, i, 2.5, -3, 4e3, Double.NaN, -i)).toList());
    }

    @Test
    void repliesKeepEveryFieldUpToTheLimits() {
        Reply full = reply("ä".repeat(80), 128);
        assertEquals(full, roundTrip(Reply.CODEC, full));
        DiagramNetwork.MassReply mass = new DiagramNetwork.MassReply(UUID.randomUUID(), Long.MIN_VALUE, 1250.5);
        assertEquals(mass, roundTrip(DiagramNetwork.MassReply.CODEC, mass));
    }

    @Test
    void overlongStatusFailsWhenWrittenAndTooManyArrowsWhenRead() {
        assertThrows(IllegalArgumentException.class, () -> Reply.CODEC.encode(new RegistryFriendlyByteBuf(), reply("ä".repeat(81), 0)));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(Reply.CODEC, reply("", 129)));
    }
}
