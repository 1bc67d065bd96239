/*
 * Stores a square pixel image as a flat row-major int array whose side comes from one of three
 * resolutions. A grid starts blank from `create(...).build()` and is edited in place with
 * `setColor`. `copy` gives an independent duplicate and `resizedTo` centres the content in a new
 * blank grid. Equality compares the resolution and every cell.
 */
package main.walksy.lib.api.config.value;

import java.util.Arrays;

// A square grid of ARGB cells; 0 is an empty cell.
public final class PixelGrid implements CopyableValue<PixelGrid> {

    public static final Resolution DEFAULT_RESOLUTION = Resolution.X16;

    private final Resolution resolution;
    private final int[] pixels;

    public enum Resolution {
        X8(8),
        X16(16),
        X32(32);

        private final int cells;

        Resolution(int cells) {
            this.cells = cells;
        }

        public int cells() {
            return cells;
        }
    }

    /** Builds a blank grid. */
    public static final class Builder {
        private final Resolution resolution;

        private Builder(Resolution resolution) {
            this.resolution = resolution;
        }

        public PixelGrid build() {
            // A fresh int array is all zeros, so every cell starts empty.
            return new PixelGrid(resolution, new int[resolution.cells() * resolution.cells()]);
        }
    }

    private PixelGrid(Resolution resolution, int[] pixels) {
        this.resolution = resolution;
        this.pixels = pixels;
    }

    public static Builder create(Resolution resolution) {
        return new Builder(resolution);
    }

    @Override
    public PixelGrid copy() {
        // Cloning the array keeps the copy's edits away from this grid; only the immutable
        // resolution is shared.
        return new PixelGrid(resolution, pixels.clone());
    }

    public int getWidth() {
        return resolution.cells();
    }

    public int getHeight() {
        return resolution.cells();
    }

    public int getColor(int x, int y) {
        // Row-major index: at X16, cell (3, 2) is pixels[2 * 16 + 3] = pixels[35]. x and y must
        // each lie in 0..cells-1. An x past the edge reads a cell in the next row; an index past
        // the array throws.
        return pixels[y * getWidth() + x];
    }

    public void setColor(int x, int y, int argb) {
        pixels[y * getWidth() + x] = argb;
    }

    public Resolution getResolution() {
        return resolution;
    }

    /** A new grid of {@code target} size with this content centred on it, as a paste does. */
    public PixelGrid resizedTo(Resolution target) {
        PixelGrid resized = create(target).build();
        // The offset centres the content. X8 into X16 gives (16 - 8) / 2 = 4, so source (0,0)
        // lands at (4,4). X32 into X16 gives -8, so target (0,0) reads source (8,8) and the outer
        // 8-cell border is dropped.
        int offset = (target.cells() - getWidth()) / 2;
        for (int y = 0; y < resized.getHeight(); y++) {
            for (int x = 0; x < resized.getWidth(); x++) {
                int sx = x - offset;
                int sy = y - offset;
                // Target cells with no matching source cell keep 0 and stay empty.
                if (sx >= 0 && sy >= 0 && sx < getWidth() && sy < getHeight()) {
                    resized.setColor(x, y, getColor(sx, sy));
                }
            }
        }
        return resized;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof PixelGrid grid
                && resolution == grid.resolution && Arrays.equals(pixels, grid.pixels);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that `equals` compares, so equal grids get equal hashes.
        return 31 * resolution.hashCode() + Arrays.hashCode(pixels);
    }
}
