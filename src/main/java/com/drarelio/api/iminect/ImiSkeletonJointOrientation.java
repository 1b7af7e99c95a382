package com.drarelio.api.iminect;

/**
 * Joint orientations computed by the driver.
 */
public class ImiSkeletonJointOrientation {
}
