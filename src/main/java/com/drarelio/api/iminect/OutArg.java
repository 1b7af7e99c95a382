package com.drarelio.api.iminect;

/**
 * Out-parameter of a driver call: the driver stores its result in mData.
 */
public class OutArg<T> {
    public T mData;
}
