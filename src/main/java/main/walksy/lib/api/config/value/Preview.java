package main.walksy.lib.api.config.value;

import main.walksy.lib.api.render.PreviewCanvas;

// Draws a read-only preview entry. It is never saved.
@FunctionalInterface
public interface Preview {

    void render(PreviewCanvas canvas);
}
