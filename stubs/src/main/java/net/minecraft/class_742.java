// Stand-in for Minecraft's class_742 (AbstractClientPlayerEntity): only the members WalksyLib calls.
// The client-side player base.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }
}
