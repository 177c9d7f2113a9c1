// Stand-in for the host class of the same name: only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public Parsed<String> parse(String remaining) throws CommandSyntaxException {
        if (greedy) return new Parsed<>(remaining, remaining.length());
        // Here a word runs to the next space; Brigadier's word accepts only letters, digits and
        // _-.+
        int end = remaining.indexOf(' ');
        String word = end < 0 ? remaining : remaining.substring(0, end);
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a word");
        return new Parsed<>(word, word.length());
    }
}
