package com.melsatra.archos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission for receiving GCM messages, named within this app's package.
   */
  public static final class permission {
    /**
     * Permission required to receive GCM messages.
     */
    public static final String C2D_MESSAGE = "com.melsatra.archos.permission.C2D_MESSAGE";
  }
}
