/*
 * Immutable set of nine floats (focal lengths, principal point, then distortion terms), each
 * returned by its own getter exactly as passed to the constructor.
 */
package com.drarelio.api.iminect;

/**
 * Camera intrinsics (properties 29, 54, 96): focal lengths, principal point and distortion.
 */
public class ImiCameraIntrinsic {
    private final float fx;
    private final float fy;
    private final float cx;
    private final float cy;
    private final float k1;
    private final float k2;
    private final float k3;
    private final float p1;
    private final float p2;

    /**
     * Arguments are positional and all float, with k3 before p1 and p2; passing them in another
     * order swaps values without any error.
     */
    public ImiCameraIntrinsic(float fx, float fy, float cx, float cy, float k1, float k2, float k3, float p1, float p2) {
        this.fx = fx;
        this.fy = fy;
        this.cx = cx;
        this.cy = cy;
        this.k1 = k1;
        this.k2 = k2;
        this.k3 = k3;
        this.p1 = p1;
        this.p2 = p2;
    }

    public float getfxParam() {
        return fx;
    }

    public float getfyParam() {
        return fy;
    }

    public float getcxParam() {
        return cx;
    }

    public float getcyParam() {
        return cy;
    }

    public float getk1Param() {
        return k1;
    }

    public float getk2Param() {
        return k2;
    }

    public float getk3Param() {
        return k3;
    }

    public float getp1Param() {
        return p1;
    }

    public float getp2Param() {
        return p2;
    }
}
