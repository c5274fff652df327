// Stand-in for authlib's GameProfile (a player's id and name), written for this project's callers.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
