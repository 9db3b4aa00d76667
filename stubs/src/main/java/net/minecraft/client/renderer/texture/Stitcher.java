// Stand-in of the game's Stitcher: packs sprites into an atlas, tallest first, shelf by shelf.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class Stitcher<T extends Stitcher.Entry> {
    private static final Comparator<Holder<?>> HOLDER_COMPARATOR = Comparator.<Holder<?>, Integer>comparing(holder -> -holder.height)
            .thenComparing(holder -> -holder.width)
            .thenComparing(holder -> holder.entry.name());
    private final List<Holder<T>> texturesToBeStitched = new ArrayList<>();
    private final List<Placed<T>> placed = new ArrayList<>();
    private final int maxWidth;
    private final int maxHeight;
    private int storageX;
    private int storageY;

    public Stitcher(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public int getWidth() {
        return storageX;
    }

    public int getHeight() {
        return storageY;
    }

    public void registerSprite(T entry) {
        // Sizes are kept as given; the game's Stitcher rounds each up to a multiple of its mip
        // level's block size.
        texturesToBeStitched.add(new Holder<>(entry, entry.width(), entry.height()));
    }

    /** Grows a square power-of-two atlas until every sprite fits on shelves. */
    public void stitch() {
        List<Holder<T>> holders = new ArrayList<>(texturesToBeStitched);
        holders.sort(HOLDER_COMPARATOR);
        long area = holders.stream().mapToLong(holder -> (long) holder.width * holder.height).sum();
        // Only square sizes are tried here; the game's Stitcher grows width and height separately,
        // so its atlas can be wider than tall.
        int size = Mth.smallestEncompassingPowerOfTwo((int) Math.max(1, Math.ceil(Math.sqrt(area))));
        while (size <= Math.max(maxWidth, maxHeight)) {
            placed.clear();
            int x = 0;
            int y = 0;
            int shelf = 0;
            boolean fits = true;
            for (Holder<T> holder : holders) {
                if (x + holder.width > size) {
                    x = 0;
                    y += shelf;
                    shelf = 0;
                }
                if (holder.width > size || y + holder.height > size) {
                    fits = false;
                    break;
                }
                placed.add(new Placed<>(holder.entry, x, y));
                x += holder.width;
                shelf = Math.max(shelf, holder.height);
            }
            if (fits && size <= maxWidth && size <= maxHeight) {
                storageX = size;
                storageY = size;
                return;
            }
            size <<= 1;
        }
        // The game throws StitcherException here instead.
        throw new IllegalStateException("Unable to fit " + holders.size() + " sprites in " + maxWidth + "x" + maxHeight);
    }

    public void gatherSprites(SpriteLoader<T> loader) {
        placed.forEach(sprite -> loader.load(sprite.entry, sprite.x, sprite.y));
    }

    public interface Entry {
        int width();

        int height();

        ResourceLocation name();
    }

    public interface SpriteLoader<T extends Entry> {
        void load(T entry, int x, int y);
    }

    public record Holder<T extends Entry>(T entry, int width, int height) {
    }

    private record Placed<T>(T entry, int x, int y) {
    }
}
