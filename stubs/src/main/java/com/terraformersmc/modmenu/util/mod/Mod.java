// Stand-in for Mod Menu's Mod: only the members WalksyLib calls.
package com.terraformersmc.modmenu.util.mod;

public interface Mod {
    String getId();

    String getName();
}
