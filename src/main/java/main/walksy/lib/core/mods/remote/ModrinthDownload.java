package main.walksy.lib.core.mods.remote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Downloads a jar from Modrinth and puts it in the mods folder.
 */
public final class ModrinthDownload {

    private ModrinthDownload() {
    }

    /** Downloads {@code url}; when Modrinth gave a SHA-1, the bytes must match it. */
    public static byte[] fetchVerified(String url, @Nullable String sha1)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        byte[] bytes = ModrinthApi.bytes(url);
        if (sha1 != null && !sha1.equalsIgnoreCase(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)))) {
            throw new IOException("The downloaded file does not match Modrinth's SHA-1");
        }
        return bytes;
    }

    /** Writes the jar into the mods folder under a cleaned file name, all at once, and returns where. */
    public static Path writeToMods(byte[] bytes, String fileName) throws IOException {
        Path mods = modsDir();
        Files.createDirectories(mods);
        // Only a bare, plain file name: nothing that could climb out of the mods folder.
        String name = Path.of(fileName.replace('\\', '/')).getFileName().toString().replaceAll("[^A-Za-z0-9._+-]", "_");
        Path target = mods.resolve(name.startsWith(".") ? "_" + name : name);
        // A partial download must never look like a jar to the loader.
        Path part = Files.createTempFile(mods, ".walksylib-", ".part");
        try {
            Files.write(part, bytes);
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(part);
        }
        return target;
    }

    static Path modsDir() {
        return FabricLoader.getInstance().getGameDir().resolve("mods");
    }
}
