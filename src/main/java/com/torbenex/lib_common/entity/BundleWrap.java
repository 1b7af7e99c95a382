/*
 * Builds an Android Bundle fluently. newBuilder returns a Builder, each put overload forwards to
 * the matching typed Bundle method and returns the builder for chaining, and build hands back the
 * Bundle. BundleWrap itself holds no state.
 */
package com.torbenex.lib_common.entity;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

public class BundleWrap {
    public static BundleWrap.Builder newBuilder() {
        return new BundleWrap.Builder();
    }

    /**
     * Overloads are picked at compile time from the argument's static type. An object that is both
     * Parcelable and Serializable matches two overloads and needs a cast to choose one.
     */
    public static class Builder {

        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public BundleWrap.Builder put(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, int value) {
            bundle.putInt(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, long value) {
            bundle.putLong(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, float value) {
            bundle.putFloat(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, double value) {
            bundle.putDouble(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, boolean value) {
            bundle.putBoolean(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, char value) {
            bundle.putChar(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, Parcelable value) {
            bundle.putParcelable(key, value);
            return this;
        }

        public BundleWrap.Builder put(String key, Serializable value) {
            bundle.putSerializable(key, value);
            return this;
        }

        /**
         * Returns the builder's own Bundle, not a copy, so puts made after build still change the
         * returned Bundle. Putting the same key twice keeps the last value.
         */
        public Bundle build() {
            return bundle;
        }
    }

}
