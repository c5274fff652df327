// Stand-in for Brigadier's LiteralArgumentBuilder (a node matching one fixed word), written for this project's callers.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    protected LiteralArgumentBuilder(String literal) {
        super(literal);
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        // Brigadier restores the cursor on a mismatch; this stub leaves it past the word.
        if (!word.equals(getName())) throw new CommandSyntaxException("Unknown word '" + word + "'");
        return null;
    }
}
