// Stand-in for Brigadier's CommandSyntaxException (a command line that cannot run), written for this project's callers.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Holds only a message, where Brigadier's also keeps the exception type, the input and the
     * cursor.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
