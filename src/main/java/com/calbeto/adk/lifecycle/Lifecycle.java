/*
 * A single destroy call; ExampleActivity calls it from its onDestroy.
 */
package com.calbeto.adk.lifecycle;

public interface Lifecycle {
    void destroy();
}
