/*
 * Finds a power-of-two atlas size and a position for every sprite. pack picks a starting size from
 * the total area and the largest sprite, then calls tryPack, doubling one side after each failed
 * attempt. tryPack keeps a skyline, a left-to-right list of segments giving the current top edge
 * of the filled area. It asks fit for the landing height at each segment and commits the chosen
 * spot with addSkyline. Sprites are placed in the order of the holder list.
 */
package com.dralerix.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.util.Mth;

/**
 * Skyline packer for texture atlases: each sprite goes to the lowest, then
 * leftmost, position where it fits.
 */
public final class FastTexturePacker {
    private FastTexturePacker() {
    }

    public static <T extends Stitcher.Entry> Result<T> pack(List<Stitcher.Holder<T>> holders, int maximumWidth,
                                                            int maximumHeight) {
        // The area is summed as a long so that many large sprites cannot overflow an int; the
        // maxima start at 1, so an empty list begins at a 1x1 atlas.
        long area = 0;
        int maxWidth = 1;
        int maxHeight = 1;
        for (Stitcher.Holder<T> holder : holders) {
            area += (long) holder.width() * holder.height();
            maxWidth = Math.max(maxWidth, holder.width());
            maxHeight = Math.max(maxHeight, holder.height());
        }

        int width = Mth.smallestEncompassingPowerOfTwo(maxWidth);
        int height = Mth.smallestEncompassingPowerOfTwo(maxHeight);
        // Doubles the narrower side until the atlas covers the total area; for five 16x16 sprites
        // (area 1280) it goes 16x16, 32x16, 32x32, 64x32.
        while ((long) width * height < area && (width < maximumWidth || height < maximumHeight)) {
            if (width <= height && width < maximumWidth) {
                width <<= 1;
            } else if (height < maximumHeight) {
                height <<= 1;
            } else {
                break;
            }
        }

        while (width <= maximumWidth && height <= maximumHeight) {
            List<Placement<T>> placements = tryPack(holders, width, height);
            if (placements != null) {
                return new Result<>(width, height, placements);
            }
            // Width is preferred while it is not larger than the height. Once the height is at its
            // limit, the width keeps doubling. If the start already exceeds a limit, or both sides
            // are maxed and the attempt failed, pack returns null.
            if (width <= height && width < maximumWidth) {
                width <<= 1;
            } else if (height < maximumHeight) {
                height <<= 1;
            } else if (width < maximumWidth) {
                width <<= 1;
            } else {
                break;
            }
        }
        return null;
    }

    private static <T extends Stitcher.Entry> List<Placement<T>> tryPack(List<Stitcher.Holder<T>> holders, int width,
                                                                         int height) {
        List<Node> skyline = new ArrayList<>();
        skyline.add(new Node(0, 0, width));
        List<Placement<T>> result = new ArrayList<>(holders.size());
        for (Stitcher.Holder<T> holder : holders) {
            Candidate best = null;
            for (int i = 0; i < skyline.size(); i++) {
                Candidate candidate = fit(skyline, i, holder.width(), holder.height(), width, height);
                if (candidate != null && (best == null
                        || candidate.y < best.y
                        || candidate.y == best.y && candidate.x < best.x)) {
                    best = candidate;
                }
            }
            // One sprite that fits nowhere fails the whole attempt, and pack retries everything at
            // a larger size.
            if (best == null) {
                return null;
            }
            addSkyline(skyline, best.index, best.x, best.y + holder.height(), holder.width());
            result.add(new Placement<>(holder.entry(), best.x, best.y));
        }
        return result;
    }

    private static Candidate fit(List<Node> skyline, int index, int rectWidth, int rectHeight, int atlasWidth,
                                 int atlasHeight) {
        Node first = skyline.get(index);
        if (first.x + rectWidth > atlasWidth) {
            return null;
        }
        int remaining = rectWidth;
        int y = first.y;
        int i = index;
        // Walks right across the segments the sprite would cover, raising y to the tallest of
        // them; a 24-wide sprite starting on a 16-wide segment at y 0, next to one at y 8, lands
        // at y 8. Running out of segments or passing the atlas bottom gives null.
        while (remaining > 0) {
            if (i >= skyline.size()) {
                return null;
            }
            Node node = skyline.get(i);
            y = Math.max(y, node.y);
            if (y + rectHeight > atlasHeight) {
                return null;
            }
            remaining -= node.width;
            i++;
        }
        return new Candidate(index, first.x, y);
    }

    private static void addSkyline(List<Node> skyline, int index, int x, int y, int width) {
        // The segment for the sprite's top edge is inserted before the segment it starts on, and
        // the loop below trims what it now covers. For a fresh 64-wide skyline and a 16x16 sprite
        // at x 0, the list becomes (0,16,16),(0,0,64), and the second segment is then shortened to
        // (16,0,48).
        skyline.add(index, new Node(x, y, width));
        for (int i = index + 1; i < skyline.size();) {
            Node previous = skyline.get(i - 1);
            Node current = skyline.get(i);
            int overlap = previous.x + previous.width - current.x;
            if (overlap <= 0) {
                break;
            }
            // A partly covered segment keeps its right part and ends the trim; a fully covered
            // segment is removed and the next one is checked.
            if (overlap < current.width) {
                skyline.set(i, new Node(current.x + overlap, current.y, current.width - overlap));
                break;
            }
            skyline.remove(i);
        }
        // Adjacent segments at the same height are joined, so later fits walk fewer segments.
        for (int i = 1; i < skyline.size();) {
            Node left = skyline.get(i - 1);
            Node right = skyline.get(i);
            if (left.y == right.y) {
                skyline.set(i - 1, new Node(left.x, left.y, left.width + right.width));
                skyline.remove(i);
            } else {
                i++;
            }
        }
    }

    public record Result<T extends Stitcher.Entry>(int width, int height, List<Placement<T>> placements) {
    }

    public record Placement<T extends Stitcher.Entry>(T entry, int x, int y) {
    }

    /**
     * A skyline segment spanning x to x + width whose filled area currently reaches y.
     */
    private record Node(int x, int y, int width) {
    }

    /**
     * index is the segment the sprite starts on, which addSkyline uses as the insertion point.
     */
    private record Candidate(int index, int x, int y) {
    }
}
