/*
 * Caches the predicate that a multipart Selector builds for each block StateDefinition, so
 * repeated getPredicate calls for the same definition get the earlier instance back. The HEAD hook
 * looks up the cache and, on a hit, cancels the method with the cached value. On a miss the
 * original runs and the RETURN hook stores its result. The first definition seen goes in a single
 * volatile entry, compared by identity, and any later distinct definition goes in a lazily created
 * concurrent map.
 */
package com.dralerix.mixin.client;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Selector.class)
public abstract class SelectorPredicateMixin {
    /**
     * Holds the first definition and predicate pair; once set, the shown code never replaces it.
     */
    @Unique
    private volatile Map.Entry<StateDefinition<Block, BlockState>, Predicate<BlockState>> dralerix$firstPredicate;

    @Unique
    private volatile Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> dralerix$additionalPredicates;

    @Inject(method = "getPredicate", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$findPredicate(
            StateDefinition<Block, BlockState> stateDefinition,
            CallbackInfoReturnable<Predicate<BlockState>> cir
    ) {
        Map.Entry<StateDefinition<Block, BlockState>, Predicate<BlockState>> first = dralerix$firstPredicate;
        // The immutable entry is read once into a local, so its key and value always belong to the
        // same pair.
        Predicate<BlockState> predicate = first != null && first.getKey() == stateDefinition
                ? first.getValue()
                : null;
        Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> additional = dralerix$additionalPredicates;
        if (predicate == null && additional != null) {
            predicate = additional.get(stateDefinition);
        }
        // A miss leaves the call uncancelled, so the original getPredicate runs and the RETURN
        // hook caches its result.
        if (predicate != null) {
            cir.setReturnValue(predicate);
        }
    }

    @Inject(method = "getPredicate", at = @At("RETURN"), require = 0)
    private void dralerix$rememberPredicate(
            StateDefinition<Block, BlockState> stateDefinition,
            CallbackInfoReturnable<Predicate<BlockState>> cir
    ) {
        Predicate<BlockState> predicate = cir.getReturnValue();
        if (predicate == null) {
            return;
        }

        Map.Entry<StateDefinition<Block, BlockState>, Predicate<BlockState>> first = dralerix$firstPredicate;
        // Double-checked under the instance lock so only one thread installs the first entry; a
        // thread that loses the race rereads it and falls through to the map path.
        if (first == null) {
            synchronized (this) {
                if (dralerix$firstPredicate == null) {
                    dralerix$firstPredicate = new AbstractMap.SimpleImmutableEntry<>(stateDefinition, predicate);
                    return;
                }
                first = dralerix$firstPredicate;
            }
        }
        // A definition equal by identity to the first entry is never put in the map, and
        // putIfAbsent keeps the earliest predicate when threads race. Example: A, then B, then A
        // gives first=A and map={B}.
        if (first.getKey() != stateDefinition) {
            dralerix$additionalCache().putIfAbsent(stateDefinition, predicate);
        }
    }

    /**
     * Creates the map lazily under the instance lock so concurrent first callers share one map;
     * the volatile read lets later callers skip the lock.
     */
    @Unique
    private Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> dralerix$additionalCache() {
        Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> result = dralerix$additionalPredicates;
        if (result != null) {
            return result;
        }
        synchronized (this) {
            if (dralerix$additionalPredicates == null) {
                dralerix$additionalPredicates = new ConcurrentHashMap<>();
            }
            return dralerix$additionalPredicates;
        }
    }
}
