// Plain stand-in for Brigadier's argument builders (literal and required in one): builds a CommandNode.
package com.mojang.brigadier.builder;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

public class ArgumentBuilder<S> {
    private final CommandNode<S> node;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        node = new CommandNode<>(name, type);
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        node.addChild(child.build());
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        node.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        node.command = command;
        return this;
    }

    /**
     * Nothing stops a node having both children and a redirect here; Brigadier throws on that.
     */
    public ArgumentBuilder<S> redirect(CommandNode<S> target) {
        node.redirect = target;
        return this;
    }

    public ArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
        node.suggestions = provider;
        return this;
    }

    public CommandNode<S> build() {
        return node;
    }
}
