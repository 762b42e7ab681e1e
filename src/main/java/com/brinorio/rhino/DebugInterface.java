package com.brinorio.rhino;

/**
 * An interface to an event that is used for development purposes.
 */
public interface DebugInterface {
}
