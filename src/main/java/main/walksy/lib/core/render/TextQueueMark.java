package main.walksy.lib.core.render;

/** How many glyph runs each text queue held when a stratum began; marks tag the runs queued since. */
public record TextQueueMark(int msdf, int bitmap) {
}
