package com.raltatia.datacollection.measurements.device;

/** The time the last Wi-Fi scan was started, so a scan result's age can be told. */
public class ScanClock {
    private static long lastScanTime;

    public static synchronized void recordScan(long time) {
        lastScanTime = time;
    }

    public static synchronized long getLastScanTime() {
        return lastScanTime;
    }
}
