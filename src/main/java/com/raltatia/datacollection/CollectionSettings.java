/*
 * The collection speeds that DeviceInfo stores (prefs "runSpeed"; NONE while collection is
 * stopped), each with the core routine's delay and period from Config, and whether collected
 * data may be uploaded.
 */
package com.raltatia.datacollection;

import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;

public class CollectionSettings {

    public enum CollectionSpeed {
        NONE(0), SLOWER(1), STANDARD(2), FASTER(3), FASTEST(4);

        public final int value;

        CollectionSpeed(int value) {
            this.value = value;
        }

        public long getCoreDelay() {
            switch (this) {
                case SLOWER:
                    return Config.getCoreDelaySlower();
                case FASTER:
                    return Config.getCoreDelayFaster();
                case FASTEST:
                    return Config.getCoreDelayFastest();
                default:
                    return Config.getCoreDelayStandard();
            }
        }

        public long getCorePeriod() {
            switch (this) {
                case SLOWER:
                    return Config.getCorePeriodSlower();
                case FASTER:
                    return Config.getCorePeriodFaster();
                case FASTEST:
                    return Config.getCorePeriodFastest();
                default:
                    return Config.getCorePeriodStandard();
            }
        }
    }

    /** Uploads are allowed while collection runs, at any speed but NONE. */
    public static boolean isUploadAllowed() {
        return DeviceInfo.getCollectionSpeed() != CollectionSpeed.NONE.value;
    }
}
