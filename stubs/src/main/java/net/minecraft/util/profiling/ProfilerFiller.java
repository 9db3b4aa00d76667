// Stand-in of the game's ProfilerFiller: handed to reload listeners; this one records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
