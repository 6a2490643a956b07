// Stand-in for the Baidu location SDK (not served here): only the members this app calls.
package com.baidu.location;

public class LocationClientOption {
    private boolean needAddress;
    private int scanSpan;
    private boolean openGps;

    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setNeedAddress(boolean need) {
        needAddress = need;
    }

    /** Milliseconds between fixes; below 1000 means a single fix. */
    public int getScanSpan() {
        return scanSpan;
    }

    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setOpenGps(boolean open) {
        openGps = open;
    }
}
