/*
 * Wraps a mapped byte buffer together with a callback that runs when the mapping is closed, and
 * hands out an std140 writer over the buffer.
 */
package main.walksy.lib.core.render.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WLMapping implements AutoCloseable {
    private final ByteBuffer data;
    private final Runnable onClose;

    public WLMapping(ByteBuffer data, Runnable onClose) {
        // clear() moves the position to 0 and the limit to capacity without erasing any bytes.
        // Native order applies to every later multi-byte read and write.
        this.data = data.clear().order(ByteOrder.nativeOrder());
        this.onClose = onClose;
    }

    public ByteBuffer data() {
        return this.data;
    }

    /** std140 writer positioned at the start of the mapped block. */
    public Std140Writer writer() {
        return Std140Writer.into(this.data);
    }

    @Override
    public void close() {
        // The callback runs on every call to close, including calls made by try-with-resources.
        this.onClose.run();
    }
}
