package main.walksy.lib.core.render.preview;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1657;
import net.minecraft.class_638;
import net.minecraft.class_745;

/**
 * A client-only player used to render a player model for previews.
 */
public final class PreviewPlayer extends class_745 {

    public PreviewPlayer(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** Mirrors the source player's skin-part visibility. */
    public void copyModelParts(class_1657 host) {
        Byte mine = host.method_5841().method_12789(field_7518);
        if (!mine.equals(method_5841().method_12789(field_7518)))
            method_5841().method_12778(field_7518, mine);
    }

    @Override public boolean method_5756(class_1657 player) {
        return true;
    }
}
