// Stand-in for Brigadier's ArgumentCommandNode: a node matched by any word its argument type parses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, CommandNode<S> redirect) {
        super(command, redirect);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean matches(String word) {
        try {
            // The parsed value is dropped here, whereas Brigadier stores it in the command context
            // as a named argument.
            type.parse(word);
            return true;
        } catch (CommandSyntaxException notThisType) {
            return false;
        }
    }
}
