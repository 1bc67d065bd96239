package main.walksy.lib.core.gui.liquid;

import java.util.List;

/**
 * One frame of a liquid transition: the blobs that melt together and the smoothing that joins them.
 */
public record LiquidShape(List<LiquidRect> blobs, float smoothing) {
}
