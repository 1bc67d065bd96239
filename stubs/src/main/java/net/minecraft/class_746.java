// Stand-in for Minecraft's class_746 (ClientPlayerEntity): only the members WalksyLib calls.
// The local player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }
}
