// Stand-in for Minecraft's class_2540 (PacketByteBuf): only the members WalksyLib calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

// Vanilla forwards every ByteBuf method to the wrapped buffer; netty's DuplicatedByteBuf does that forwarding here
// (same bytes and reference count; reader/writer indices start from the wrapped buffer's).
@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    public class_2540(ByteBuf parent) {
        // Reads and writes move only this buffer's own reader and writer indices. Vanilla forwards
        // index changes to the parent, so reading through the wrapper there also advances the
        // wrapped buffer.
        super(parent);
    }

    // readVarInt
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = this.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    // writeVarInt
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            this.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        this.writeByte(value);
        return this;
    }

    // readString: a VarInt byte length, then UTF-8, at most maxLength characters.
    public String method_10800(int maxLength) {
        int length = this.method_10816();
        if (length > maxLength * 3) {
            // These checks throw IllegalStateException, while vanilla's string decoding throws
            // netty's DecoderException.
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0 || length > this.readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got "
                    + this.readableBytes());
        }
        String value = this.toString(this.readerIndex(), length, StandardCharsets.UTF_8);
        this.skipBytes(length);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    // writeString
    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > DEFAULT_MAX_STRING_LENGTH * 3) {
            throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max "
                    + DEFAULT_MAX_STRING_LENGTH * 3 + ")");
        }
        this.method_10804(bytes.length);
        this.writeBytes(bytes);
        return this;
    }

    // writeBoolean
    public class_2540 method_52964(boolean value) {
        this.writeBoolean(value);
        return this;
    }

    // writeBytes
    public class_2540 method_52975(ByteBuf source) {
        this.writeBytes(source);
        return this;
    }

    // readBytes
    public class_2540 method_52979(byte[] destination) {
        this.readBytes(destination);
        return this;
    }

    // skipBytes
    public class_2540 method_52994(int length) {
        this.skipBytes(length);
        return this;
    }
}
