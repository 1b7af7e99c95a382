/*
 * Network connectivity state that can be passed in a Parcel as a single int.
 */
package com.torbenex.lib_common.net;

import android.os.Parcel;
import android.os.Parcelable;

public enum NetState implements Parcelable {

    CONNECTED(0),
    NOT_CONNECTED(1);

    int value;

    NetState(int value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public static final Creator<NetState> CREATOR = new Creator<NetState>() {
        @Override
        public NetState createFromParcel(Parcel in) {
            // Reads back the int written by writeToParcel and uses it as an index into values().
            // Each constant's value must therefore equal its ordinal: CONNECTED 0, NOT_CONNECTED
            // 1.
            return NetState.values()[in.readInt()];
        }

        @Override
        public NetState[] newArray(int size) {
            return new NetState[size];
        }
    };
}
