package com.drarelio.api.iminect;

/**
 * Skeleton data carried by skeleton frames; built by the driver.
 */
public class ImiSkeletonData {
}
