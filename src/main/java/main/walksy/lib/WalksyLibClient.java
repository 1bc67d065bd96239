package main.walksy.lib;

import main.walksy.lib.core.WalksyLib;

import net.fabricmc.api.ClientModInitializer;

// The client entrypoint that Fabric calls (fabric.mod.json).
public final class WalksyLibClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        WalksyLib.getInstance().onInitializeClient();
    }
}
