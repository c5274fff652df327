// Stand-in for DataFixerUpper's JsonOps (the Gson JSON data format), written for this project's callers.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
