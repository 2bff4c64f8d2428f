/*
 * Holds two fixed integer resource identifiers as public compile-time constants.
 */
package com.fenmetix.resources;

public final class ResourceIds {
  public static final int firstResourceId = 2131230895;

  public static final int secondResourceId = 2131230896;
}
