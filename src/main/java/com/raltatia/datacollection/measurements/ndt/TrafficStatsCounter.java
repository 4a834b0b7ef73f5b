/*
 * The system's count of bytes this app has sent, which UploadTest polls to time an upload by what
 * left the device rather than by what was written to the stream.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.net.TrafficStats;
import android.os.Process;

public class TrafficStatsCounter {

    public static boolean isSupported() {
        return getSentBytes() != TrafficStats.UNSUPPORTED;
    }

    public static long getSentBytes() {
        return TrafficStats.getUidTxBytes(Process.myUid());
    }
}
