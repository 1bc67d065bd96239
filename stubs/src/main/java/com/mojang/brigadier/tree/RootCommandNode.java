// Stand-in for Brigadier's RootCommandNode: the unnamed top of the tree.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean matches(String word) {
        return false;
    }
}
