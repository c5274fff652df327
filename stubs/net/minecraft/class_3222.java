// Stand-in for Minecraft's class_3222 (server player), written for this project's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 {
    public class_3244 field_13987;
    private final GameProfile profile;

    public class_3222(GameProfile profile, class_3244 connection) {
        this.profile = profile;
        this.field_13987 = connection;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
