// Stand-in for Minecraft's class_2264 (column position argument: two integers x z), written for this project's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2264 implements ArgumentType<class_2265> {
    public static class_2264 method_9701() {
        return new class_2264();
    }

    @Override
    public class_2265 parse(StringReader reader) throws CommandSyntaxException {
        // Plain integers only, while Minecraft also accepts ~ relative coordinates resolved from
        // the command source.
        int x = reader.readInt();
        if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Expected two coordinates");
        reader.skip();
        return new class_2265(x, reader.readInt());
    }

    public static class_2265 method_9702(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2265.class);
    }
}
