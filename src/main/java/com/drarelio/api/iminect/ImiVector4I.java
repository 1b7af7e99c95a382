package com.drarelio.api.iminect;

/**
 * A point in depth-image coordinates, passed to and from the driver.
 */
public class ImiVector4I {
}
