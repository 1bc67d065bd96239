// Stand-in for Minecraft's class_156 (Util): only the members WalksyLib calls.
package net.minecraft;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class class_156 {
    // getMeasuringTimeMs
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    // getOperatingSystem
    public static class_158 method_668() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return class_158.field_1135;
        }
        if (name.contains("mac")) {
            return class_158.field_1137;
        }
        return name.contains("linux") || name.contains("unix") ? class_158.field_1133 : class_158.field_1136;
    }

    // Stand-in for Util.OperatingSystem.
    public enum class_158 {
        field_1133("xdg-open"), // LINUX
        field_1135("rundll32", "url.dll,FileProtocolHandler"), // WINDOWS
        field_1137("open"), // OSX
        field_1136(); // UNKNOWN

        private final String[] command;

        class_158(String... command) {
            this.command = command;
        }

        // open: hands the URI to the desktop's opener.
        public void method_670(String uri) {
            System.out.println("[Util] open " + uri);
            if (this.command.length == 0) {
                return;
            }
            String[] args = Arrays.copyOf(this.command, this.command.length + 1);
            args[this.command.length] = uri;
            try {
                new ProcessBuilder(args).start();
            } catch (IOException e) {
                // Headless machines have no opener: the line above is the record.
            }
        }
    }
}
