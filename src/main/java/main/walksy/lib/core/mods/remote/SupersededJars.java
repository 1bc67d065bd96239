package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import main.walksy.lib.core.WalksyLib;

/**
 * The jars an update replaces. Installing renames the old jar to {@code <name>.superseded}, so the
 * loader no longer sees it (two copies of a mod would stop the game from starting) while the running
 * game still may; the next start deletes it.
 */
public final class SupersededJars {

    private static final String SUFFIX = ".superseded";

    private SupersededJars() {
    }

    /** Deletes, in the background, the superseded jars of the given mods left by last session's updates. */
    public static void sweepAsync(Set<String> trackedModIds) {
        Thread thread = new Thread(() -> {
            for (Path jar : jars(trackedModIds, SUFFIX)) {
                try {
                    Files.delete(jar);
                } catch (IOException e) {
                    WalksyLib.getLogger().err("Could not delete the replaced jar " + jar.getFileName() + ": " + e);
                }
            }
        }, "WalksyLib superseded jars");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sets aside every other jar of {@code modId} in the mods folder. */
    static void supersede(String modId, Path keep) throws IOException {
        for (Path jar : jars(Set.of(modId), ".jar")) {
            if (!jar.equals(keep)) {
                Files.move(jar, jar.resolveSibling(jar.getFileName() + SUFFIX), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Whether the mods folder holds a jar of {@code modId}, so an update has something to replace. */
    static boolean isInModsFolder(String modId) {
        return !jars(Set.of(modId), ".jar").isEmpty();
    }

    private static List<Path> jars(Set<String> modIds, String suffix) {
        List<Path> found = new ArrayList<>();
        Path mods = ModrinthDownload.modsDir();
        if (!Files.isDirectory(mods)) {
            return found;
        }
        try (Stream<Path> files = Files.list(mods)) {
            for (Path file : files.toList()) {
                if (!file.getFileName().toString().endsWith(suffix)) {
                    continue;
                }
                String id = modId(file);
                if (id != null && modIds.contains(id)) {
                    found.add(file);
                }
            }
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not list the mods folder: " + e);
        }
        return found;
    }

    /** The id in the jar's {@code fabric.mod.json}, or null. */
    private static String modId(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                return null;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject();
            return ModrinthApi.stringOrNull(json, "id");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
