/*
 * Keeps pending beans in FIFO order next to a parallel list of their URLs, so a bean can be found
 * and removed by URL. Each add and remove changes both lists, so position i in keyList holds the
 * URL of the bean at position i in valueList.
 */
package com.torbenex.attendance.data.download.pre;

import java.util.LinkedList;

public class PreQueue {

    private LinkedList<String> keyList = new LinkedList<>();
    private LinkedList<PreDownloadBean> valueList = new LinkedList<>();

    public boolean addLast(PreDownloadBean bean) {
        if (!PreDownloadBean.isAvailable(bean)) {
            return false;
        }

        keyList.addLast(bean.getUrl());
        valueList.addLast(bean);

        return true;
    }

    public boolean contains(String key) {
        return keyList.contains(key);
    }

    /**
     * Removes the first entry with this URL from both lists; returns false when it is not queued.
     */
    public boolean remove(String key) {
        int index = keyList.indexOf(key);
        if (index >= 0) {
            keyList.remove(index);
            valueList.remove(index);

            return true;
        }
        return false;
    }

    public PreDownloadBean get(int index) {
        if (index >= 0 && index < valueList.size()) {
            return valueList.get(index);
        }

        return null;
    }

    /**
     * Removes by position, then drops the bean's URL from keyList by value; returns null for an
     * out-of-range index.
     */
    public PreDownloadBean remove(int index) {
        if (index >= 0 && index < valueList.size()) {
            PreDownloadBean bean = valueList.remove(index);
            if (bean != null) {
                keyList.remove(bean.getUrl());
                return bean;
            }
        }

        return null;
    }

    public int size() {
        return keyList.size();
    }
}
