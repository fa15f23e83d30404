/*
 * A single-method contract that answers, with an int, whether a device is allowed for a user id.
 */
package com.lorrivia.xgen.core.drm.licensing;

public interface DeviceLimiter {

  public int isDeviceAllowed(String userId);
}
