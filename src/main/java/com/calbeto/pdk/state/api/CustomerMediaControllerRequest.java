/*
 * Immutable request naming one action: pause, start or seek; it carries no seek position.
 */
package com.calbeto.pdk.state.api;

public class CustomerMediaControllerRequest {

  public enum Type {
    PAUSE,
    START,
    SEEK
  }

  private final Type type;

  public CustomerMediaControllerRequest(Type type) {
    this.type = type;
  }

  public Type getType() {
    return type;
  }

}
