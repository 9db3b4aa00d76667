// Stand-in of the game's ResourceMetadata: the raw JSON of a resource's .mcmeta file.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public record ResourceMetadata(String json) {
    public static final ResourceMetadata EMPTY = new ResourceMetadata("{}");

    public static ResourceMetadata fromJsonStream(InputStream stream) throws IOException {
        try (stream) {
            return new ResourceMetadata(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
