// Stand-in for the host class of the same name: only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Command trees of literals and arguments; a typed line is walked down the tree and its command run. */
public class CommandDispatcher<S> {
    private final List<CommandNode<S>> roots = new ArrayList<>();

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Registering a name that already has a root replaces that whole tree here; Brigadier
        // instead merges the new node's command and children into the existing node.
        roots.removeIf(r -> r.name.equals(node.name));
        roots.add(node);
        return node;
    }

    public boolean hasRoot(String name) {
        return roots.stream().anyMatch(r -> r.name.equals(name));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new LinkedHashMap<>();
        List<CommandNode<S>> level = roots;
        CommandNode<S> current = null;
        String rest = input.strip();
        while (!rest.isEmpty()) {
            CommandNode<S> next = null;
            int used = 0;
            Object value = null;
            for (CommandNode<S> child : level) {
                if (!child.requirement.test(source)) continue;
                if (child.type == null) {
                    if (rest.equals(child.name) || rest.startsWith(child.name + " ")) {
                        next = child;
                        used = child.name.length();
                        break;
                    }
                } else {
                    try {
                        var parsed = child.type.parse(rest);
                        next = child;
                        used = parsed.length();
                        value = parsed.value();
                        break;
                    } catch (CommandSyntaxException ignored) {
                        // try the next sibling
                    }
                }
            }
            if (next == null) {
                throw new CommandSyntaxException(current == null ? "Unknown command: " + input
                        : "Incorrect argument for command at: " + rest);
            }
            if (next.type != null) args.put(next.name, value);
            current = next;
            level = next.children;
            rest = rest.substring(used).stripLeading();
        }
        if (current == null || current.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return current.command.run(new CommandContext<>(source, args, input));
    }
}
