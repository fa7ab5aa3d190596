/*
 * Lets a component expose the Lifecycle that is used to destroy it.
 */
package com.calbeto.adk.lifecycle;

public interface HasLifecycle {
    Lifecycle getLifecycle();
}
