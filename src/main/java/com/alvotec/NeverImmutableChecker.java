/*
 * Rejects every object, so only class descriptors get handles.
 */
package com.alvotec;

final class NeverImmutableChecker implements ImmutabilityChecker {
    @Override
    public boolean isImmutable(final Object o) {
        return false;
    }
}
