// Plain stand-in for Brigadier's CommandNode (literal, argument and root in one): its children,
// requirement, command, redirect and suggestions.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    public Predicate<S> requirement = source -> true;
    public Command<S> command;
    public CommandNode<S> redirect;
    public SuggestionProvider<S> suggestions;

    /** A literal node when type is null, else an argument node. */
    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public void addChild(CommandNode<S> node) {
        children.put(node.name, node);
    }

    /** A redirecting node forwards to its target's children. */
    public Collection<CommandNode<S>> getChildren() {
        return (redirect != null ? redirect : this).children.values();
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }
}
