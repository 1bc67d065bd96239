package main.walksy.lib.core.mods.remote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /** Writes the jar into the mods folder under Modrinth's file name and returns where. */
    public static Path writeToMods(byte[] bytes, String fileName) throws IOException {
        Path mods = modsDir();
        Files.createDirectories(mods);
        return Files.write(mods.resolve(fileName), bytes);
    }

    static Path modsDir() {
        return FabricLoader.getInstance().getGameDir().resolve("mods");
    }
}
