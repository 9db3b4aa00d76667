package com.dralerix.core;

/**
 * Implemented on block states: drops the state's cache so that its first read builds it.
 */
public interface BlockStateCacheAccess {
    void dralerix$invalidateCache();
}
