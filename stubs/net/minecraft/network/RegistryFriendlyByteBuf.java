// Stand-in for Minecraft's network buffer: the primitives the mod's codecs write and read, with the game's string limits.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RegistryFriendlyByteBuf {
    private ByteBuffer written = ByteBuffer.allocate(256);
    private int readerIndex;

    private ByteBuffer out(int bytes) {
        if (written.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(written.capacity() * 2, written.position() + bytes));
            written = grown.put(written.flip());
        }
        return written;
    }

    private ByteBuffer in(int bytes) {
        if (readerIndex + bytes > written.position())
            throw new IndexOutOfBoundsException("Read past the written bytes");
        ByteBuffer view = written.duplicate().position(readerIndex);
        readerIndex += bytes;
        return view;
    }

    public void writeInt(int value) { out(4).putInt(value); }
    public int readInt() { return in(4).getInt(); }
    public void writeLong(long value) { out(8).putLong(value); }
    public long readLong() { return in(8).getLong(); }
    public void writeDouble(double value) { out(8).putDouble(value); }
    public double readDouble() { return in(8).getDouble(); }

    public void writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out(1).put((byte) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        out(1).put((byte) value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte part = in(1).get();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    /** Throws for a string longer than maxLength characters or its UTF-8 form longer than three bytes each. */
    public void writeUtf(String text, int maxLength) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Limit breaches raise IllegalArgumentException in this stub, while Minecraft's buffer
        // throws Netty's EncoderException for them.
        if (text.length() > maxLength || bytes.length > maxLength * 3)
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        writeVarInt(bytes.length);
        out(bytes.length).put(bytes);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Minecraft throws Netty's DecoderException for these read limits, not
        // IllegalArgumentException as this stub does.
        if (length < 0 || length > maxLength * 3)
            throw new IllegalArgumentException("Encoded string length " + length + " out of range (max " + maxLength * 3 + ")");
        byte[] bytes = new byte[length];
        in(length).get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength)
            throw new IllegalArgumentException("String too long (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
