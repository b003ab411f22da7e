package com.syravio.streamline.structures;

/**
 * Match function for selector decisions
 *
 */
public interface Selector<T> {

    /**
     * Method decides whether to add value to resulting collection
     * @param value value to check
     * @return {@code true} if such value should be added, {@code false} otherwise
     */
    public boolean isNeeded(T value);

}
