// Stand-in for Brigadier's BoolArgumentType (a true/false argument), written for this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier's boolean reading also accepts a quoted word; here the quotes stay part of the
        // word.
        String word = reader.readUnquotedString();
        if (word.equals("true") || word.equals("false")) return word.equals("true");
        reader.setCursor(start);
        throw new CommandSyntaxException("Expected true or false, found '" + word + "'");
    }
}
