/*
 * Lets generation code flag a held proto chunk once its contents were regenerated.
 */
package com.example.pregen;

/** A proto chunk whose contents were replaced with generated ones while the server held it. */
public interface RegeneratedChunk {
    void pregen$markRegenerated();
}
