// Stand-in for Brigadier's CommandDispatcher (holds command trees and runs one command line), written for this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the command the whole input leads to; the error reported is the one found furthest into the input (the last one tried there). */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = walk(roots, new StringReader(input), source, arguments, failure);
        if (command == null) {
            // The context shown is all the input before the failure, unlike Brigadier, which shows
            // at most the last ten characters, led by dots.
            throw new CommandSyntaxException(failure.message + " at position " + failure.position + ": "
                    + input.substring(0, failure.position) + "<--[HERE]");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Tries the children in order, literals first, backtracking from a branch that fails. */
    private Command<S> walk(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source,
            Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        if (children.isEmpty()) failure.note(start, "Unexpected text '" + reader.getRemaining() + "'");
        List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(children);
        ordered.sort(Comparator.comparing(child -> child instanceof RequiredArgumentBuilder));
        for (ArgumentBuilder<S, ?> child : ordered) {
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                failure.note(start, e.getMessage());
                continue;
            }
            int end = reader.getCursor();
            if (reader.canRead() && reader.peek() != ' ') {
                failure.note(end, "Expected a space");
                continue;
            }
            // A node the source may not use is noted as a failure here; Brigadier skips such nodes
            // without a message of its own.
            if (!child.getRequirement().test(source)) {
                failure.note(end, "'" + child.getName() + "' is not permitted for this source");
                continue;
            }
            if (value != null) arguments.put(child.getName(), value);
            if (!reader.canRead()) {
                if (child.getCommand() != null) return child.getCommand();
                failure.note(end, "Incomplete command");
            } else {
                reader.skip();
                Command<S> found = walk(child.getChildren(), reader, source, arguments, failure);
                if (found != null) return found;
            }
            if (value != null) arguments.remove(child.getName());
        }
        return null;
    }

    private static final class Failure {
        int position = -1;
        String message;

        void note(int at, String text) {
            if (at >= position) {
                position = at;
                message = text;
            }
        }
    }
}
