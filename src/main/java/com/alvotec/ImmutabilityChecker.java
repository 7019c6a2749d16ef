/*
 * Decides which objects HandleReplacingOutputStream swaps for numeric handles.
 */
package com.alvotec;

public interface ImmutabilityChecker {
    boolean isImmutable(Object o);
}
