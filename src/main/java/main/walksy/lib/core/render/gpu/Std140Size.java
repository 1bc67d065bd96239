package main.walksy.lib.core.render.gpu;

/** Counts the size of a std140 block with the same rules as {@link Std140Writer}. */
public final class Std140Size {
    private int size;

    public void putFloat() {
        put(4, 4);
    }

    public void putVec2() {
        put(8, 8);
    }

    public void putVec3() {
        put(16, 12);
    }

    public void putVec4() {
        put(16, 16);
    }

    public void align(int alignment) {
        this.size = Std140Writer.alignUp(this.size, alignment);
    }

    /** The block size, rounded up to a whole vec4 as GL sizes uniform blocks. */
    public int get() {
        return Std140Writer.alignUp(this.size, 16);
    }

    private void put(int alignment, int bytes) {
        align(alignment);
        this.size += bytes;
    }
}
