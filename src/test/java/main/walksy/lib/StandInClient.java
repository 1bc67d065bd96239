package main.walksy.lib;

import java.io.IOException;
import java.nio.file.Files;

import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.class_310;

/**
 * The one stand-in client the tests that need a window share: a second client would leave the cached shader programs
 * pointing at the first window's context. Needs a display: run under xvfb-run.
 */
public final class StandInClient {

    private StandInClient() {
    }

    /** The running client; started (running the mods' entrypoints) in a temporary game folder if there is none. */
    public static class_310 get() throws IOException {
        if (class_310.method_1551() == null) {
            // Set before the client is built so it starts in a temporary folder.
            System.setProperty("walksylib.gameDir", Files.createTempDirectory("walksylib-game").toString());
            // The instance is not kept; get() always reads it back through method_1551.
            new class_310();
        }
        return class_310.method_1551();
    }

    /** The client after client ready, which loads the fonts as the game does once. */
    public static class_310 ready() throws IOException {
        class_310 client = get();
        // A null font means client ready has not run yet, so the fonts load once for all tests.
        if (Fonts.SFPRO_DISPLAY == null) client.method_53465(null);
        return client;
    }
}
