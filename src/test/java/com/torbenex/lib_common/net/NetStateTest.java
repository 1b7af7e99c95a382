/*
 * Writes both NetState values into one parcel, reads them back in order through CREATOR, and
 * checks that each comes back as the same instance.
 */
package com.torbenex.lib_common.net;

import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each state comes back from a parcel as itself.
 */
@RunWith(RobolectricTestRunner.class)
public class NetStateTest {

    @Test
    public void statesRoundTripThroughParcel() {
        Parcel parcel = Parcel.obtain();
        NetState.NOT_CONNECTED.writeToParcel(parcel, 0);
        NetState.CONNECTED.writeToParcel(parcel, 0);
        // Rewinds so that the reads start at the first value written.
        parcel.setDataPosition(0);
        assertSame(NetState.NOT_CONNECTED, NetState.CREATOR.createFromParcel(parcel));
        assertSame(NetState.CONNECTED, NetState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
