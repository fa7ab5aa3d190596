package com.calbeto.pdk.warming.view.api.shared;

/**
 * Value fired when the play overlay button is pressed.
 */
public class OverlayButtonValue {
  public OverlayButtonValue() {
  }
}
