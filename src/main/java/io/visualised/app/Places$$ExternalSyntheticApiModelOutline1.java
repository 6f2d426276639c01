package io.visualised.app;

/**
 * Holds no members, so nothing refers to it.
 */
public abstract /* synthetic */ class Places$$ExternalSyntheticApiModelOutline1 {
}
