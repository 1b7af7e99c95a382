/*
 * Immutable record of twelve floats: nine rotation entries followed by three translation entries,
 * each returned by its own getter as passed in.
 */
package com.drarelio.api.iminect;

/**
 * Extrinsics between the cameras (property 262): a 3x3 rotation and a translation.
 */
public class ImiRtIntrinsic {
    private final float rotateParam1;
    private final float rotateParam2;
    private final float rotateParam3;
    private final float rotateParam4;
    private final float rotateParam5;
    private final float rotateParam6;
    private final float rotateParam7;
    private final float rotateParam8;
    private final float rotateParam9;
    private final float transParam1;
    private final float transParam2;
    private final float transParam3;

    /**
     * Arguments are positional: the first nine go to rotateParam1..9 and the last three to
     * transParam1..3. Since all twelve are float, a wrong order cannot be detected.
     */
    public ImiRtIntrinsic(float rotateParam1, float rotateParam2, float rotateParam3, float rotateParam4, float rotateParam5, float rotateParam6, float rotateParam7, float rotateParam8, float rotateParam9, float transParam1, float transParam2, float transParam3) {
        this.rotateParam1 = rotateParam1;
        this.rotateParam2 = rotateParam2;
        this.rotateParam3 = rotateParam3;
        this.rotateParam4 = rotateParam4;
        this.rotateParam5 = rotateParam5;
        this.rotateParam6 = rotateParam6;
        this.rotateParam7 = rotateParam7;
        this.rotateParam8 = rotateParam8;
        this.rotateParam9 = rotateParam9;
        this.transParam1 = transParam1;
        this.transParam2 = transParam2;
        this.transParam3 = transParam3;
    }

    /**
     * The rotation getters return the fields one to one, so reading them as a 3x3 matrix depends
     * on the order the caller used when building the object.
     */
    public float getRotateParam1() {
        return rotateParam1;
    }

    public float getRotateParam2() {
        return rotateParam2;
    }

    public float getRotateParam3() {
        return rotateParam3;
    }

    public float getRotateParam4() {
        return rotateParam4;
    }

    public float getRotateParam5() {
        return rotateParam5;
    }

    public float getRotateParam6() {
        return rotateParam6;
    }

    public float getRotateParam7() {
        return rotateParam7;
    }

    public float getRotateParam8() {
        return rotateParam8;
    }

    public float getRotateParam9() {
        return rotateParam9;
    }

    /**
     * Translation entries 1 to 3 are the tenth to twelfth constructor arguments.
     */
    public float getTransParam1() {
        return transParam1;
    }

    public float getTransParam2() {
        return transParam2;
    }

    public float getTransParam3() {
        return transParam3;
    }
}
