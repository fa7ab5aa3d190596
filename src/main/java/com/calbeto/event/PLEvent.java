package com.calbeto.event;

/**
 * An event that handlers of type H receive.
 */
public abstract class PLEvent<H> {
}
