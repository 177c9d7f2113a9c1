// Stand-in for the host class of the same name: only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument off the front of the remaining input; returns the value and how much it used. */
public interface ArgumentType<T> {
    record Parsed<T>(T value, int length) {
    }

    Parsed<T> parse(String remaining) throws CommandSyntaxException;
}
