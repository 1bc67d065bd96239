// Stand-in for Minecraft's class_3298 (Resource): one file of a pack, opened on demand.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class class_3298 {
    private final class_7367<InputStream> opener;

    public class_3298(class_7367<InputStream> opener) {
        this.opener = opener;
    }

    public InputStream method_14482() throws IOException {
        return opener.get();
    }

    public BufferedReader method_43039() throws IOException {
        return new BufferedReader(new InputStreamReader(method_14482(), StandardCharsets.UTF_8));
    }
}
