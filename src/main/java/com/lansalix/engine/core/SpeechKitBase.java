package com.lansalix.engine.core;

/**
 * Base class of the public handle.
 */
public abstract class SpeechKitBase {
}
