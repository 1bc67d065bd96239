// Stand-in for Minecraft's class_640 (PlayerListEntry): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    // getProfile
    public GameProfile method_2966() {
        return this.profile;
    }
}
