// Plain stand-in for Brigadier's CommandDispatcher: registers literal trees, runs an input word by
// word through the nodes its source may use, and suggests completions for the last word.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(ArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        int cursor = 0;
        // Splits on single spaces, so an argument is one word; Brigadier also reads quoted strings
        // and greedy text.
        for (String word : input.split(" ", -1)) {
            node = parseWord(node, word, context, input, cursor);
            cursor += word.length() + 1;
        }
        if (node.command == null) throw new CommandSyntaxException(UNKNOWN, input, input.length());
        return node.command.run(context);
    }

    /** The child that takes the word: a literal of that name, or an argument that parses it. */
    private CommandNode<S> parseWord(CommandNode<S> node, String word, CommandContext<S> context, String input, int cursor)
            throws CommandSyntaxException {
        CommandSyntaxException error = new CommandSyntaxException(node == root ? UNKNOWN : "Incorrect argument for command", input, cursor);
        // The first usable child in insertion order that accepts the word wins here; Brigadier
        // picks a matching literal over any argument.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            if (child.getType() == null) {
                if (child.getName().equals(word)) return child;
                continue;
            }
            try {
                context.putArgument(child.getName(), child.getType().parse(word));
                return child;
            } catch (CommandSyntaxException e) {
                error = new CommandSyntaxException(e.getRawMessage(), input, cursor);
            }
        }
        throw error;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        String[] words = input.split(" ", -1);
        List<String> result = new ArrayList<>();
        try {
            CommandNode<S> node = root;
            for (int i = 0; i < words.length - 1; i++) {
                node = parseWord(node, words[i], context, input, 0);
            }
            String partial = words[words.length - 1];
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child.getType() == null && child.getName().startsWith(partial)) {
                    result.add(child.getName());
                } else if (child.suggestions != null) {
                    // Provider results are kept unfiltered, unsorted and with duplicates, and the
                    // builder holds no typed text, unlike Brigadier.
                    result.addAll(child.suggestions.getSuggestions(context, new SuggestionsBuilder()).join().getList());
                }
            }
        } catch (CommandSyntaxException e) {
            // An input that does not parse up to its last word gets no suggestions.
        }
        return CompletableFuture.completedFuture(new Suggestions(result));
    }
}
