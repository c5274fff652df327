// Stand-in for Minecraft's class_2181 (dimension argument: a resource location naming a level), written for this project's callers.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2181 implements ArgumentType<class_2960> {
    public static class_2181 method_9288() {
        return new class_2181();
    }

    @Override
    public class_2960 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // readUnquotedString stops at ':' and '/', so 'minecraft:overworld' reads only
        // 'minecraft'; Minecraft's argument reads the full id.
        class_2960 id = class_2960.method_12829(reader.readUnquotedString());
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid dimension id");
        }
        return id;
    }

    public static class_3218 method_9289(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_2960 id = context.getArgument(name, class_2960.class);
        class_3218 level = context.getSource().method_9211().method_3847(class_5321.method_29179(class_7924.field_41223, id));
        if (level == null) throw new CommandSyntaxException("Unknown dimension: " + id);
        return level;
    }
}
