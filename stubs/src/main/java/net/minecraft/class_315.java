// Stand-in for Minecraft's class_315 (GameOptions): the key bindings (the mods' ones, as Fabric appends them) saved
// in <game>/options.txt as "key_<translation key>:<type>:<code>", and the hidden-HUD switch (F1).
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

public class class_315 {
    public class_304[] field_1839;
    public boolean field_1842;
    private final Path file;

    public class_315(Path gameDir) {
        this.field_1839 = KeyBindingHelper.MOD_KEYS.toArray(class_304[]::new);
        this.file = gameDir.resolve("options.txt");
        try {
            for (String line : Files.exists(this.file) ? Files.readAllLines(this.file) : List.<String>of()) {
                String[] parts = line.split(":");
                for (class_304 key : this.field_1839) {
                    if (parts.length == 3 && parts[0].equals("key_" + key.method_1431())) {
                        key.method_1422(class_3675.class_307.valueOf(parts[1]).method_1447(Integer.parseInt(parts[2])));
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("[game] Failed to load options: " + e);
        }
        class_304.method_1426();
    }

    // write
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        for (class_304 key : this.field_1839) {
            class_3675.class_306 bound = KeyBindingHelper.getBoundKeyOf(key);
            // Minecraft writes a binding as key_<binding>:<bound key's translation key>, such as
            // key.keyboard.space. This type:code form is the stub's own, so the key lines of a
            // vanilla file split into two parts and are skipped on load.
            lines.add("key_" + key.method_1431() + ":" + bound.method_1442().name() + ":" + bound.method_1444());
        }
        try {
            Files.createDirectories(this.file.getParent());
            Files.write(this.file, lines);
        } catch (IOException e) {
            System.err.println("[game] Failed to save options: " + e);
        }
    }
}
