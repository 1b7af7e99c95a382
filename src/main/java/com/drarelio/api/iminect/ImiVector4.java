package com.drarelio.api.iminect;

/**
 * A point in world coordinates, passed to and from the driver.
 */
public class ImiVector4 {
}
