/*
 * Finds one TelephonyManager per active SIM and caches the list in a static field.
 * getTelephonyManagers always puts the default manager first. It adds managers for other
 * subscriptions only when phone state permission is granted, the API level is at least N, and two
 * or more subscriptions are active. clearCache empties the list so the next call rebuilds it.
 * findSubscriptionFor maps a manager back to its SubscriptionInfo by SIM serial number.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimManager {

    /**
     * This shared, mutable list is handed straight to callers. An empty list counts as not cached.
     */
    private static List<TelephonyManager> managers; // multiple SIM cards managed by multiple TelephonyManager

    public static List<TelephonyManager> getTelephonyManagers() {
        if (managers != null && !managers.isEmpty()) {
            return managers;
        }

        managers = new ArrayList<TelephonyManager>();

        Context context = AppContext.context;

        // add default/first SIM's TelephonyManager
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        managers.add(telephonyManager);

        // check for permissions before querying subscriptions
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return managers;
        }

        // verify multiple SIM cards capability
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return managers;
        }

        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager.getActiveSubscriptionInfoCount() < 2) {
            return managers; // <2 means there is 1 or 0 active managers
        }

        // verify multiple SIM cards exist, then find others
        Set<Integer> otherSubIds = new HashSet<Integer>();
        List<SubscriptionInfo> sis = subscriptionManager.getActiveSubscriptionInfoList();
        if (sis == null) {
            return managers;
        }
        for (SubscriptionInfo si : sis) {
            otherSubIds.add(si.getSubscriptionId());
        }

        // The default manager's subscriber id is used to skip the subscription it already
        // represents, which the active list may also contain.
        String primarySubId = telephonyManager.getSubscriberId();
        for (int subId : otherSubIds) {
            TelephonyManager otherTM = telephonyManager.createForSubscriptionId(subId);
            // A null subscriber id on either side counts as different, so such a manager is still
            // added.
            if (!managers.contains(otherTM) && subscriberIdsDiffer(primarySubId, otherTM.getSubscriberId())) {
                managers.add(otherTM);
            }
        }

        return managers;
    }

    public static void clearCache() {
        if (managers != null) {
            managers.clear();
        }
    }

    /**
     * Compare the subscriber ids to see that they differ.
     *
     * @param subscriberId1 - telephony manager subscriber ID
     * @param subscriberId2 - telephony manager subscriber ID
     * @return true if either ID is null or they are not equal
     */
    private static boolean subscriberIdsDiffer(String subscriberId1, String subscriberId2) {
        if (subscriberId1 == null || subscriberId2 == null) {
            return true;
        } else {
            return !subscriberId1.equals(subscriberId2);
        }
    }

    /**
     * A null serial number makes equals throw NullPointerException, which is turned into no match.
     */
    private static boolean matchesSim(TelephonyManager telephonyManager, SubscriptionInfo sim) {
        try {
            return telephonyManager.getSimSerialNumber().equals(sim.getIccId());
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Returns the first active subscription whose ICC ID equals the manager's SIM serial number.
     * It returns null when permission is missing, the service is absent, no list is returned, or
     * nothing matches.
     */
    public static SubscriptionInfo findSubscriptionFor(TelephonyManager telephonyManager) {
        SubscriptionManager subMan = (SubscriptionManager) AppContext.context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (ContextCompat.checkSelfPermission(AppContext.context,
                android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (subMan == null) {
            return null;
        }
        List<SubscriptionInfo> sis = subMan.getActiveSubscriptionInfoList();
        if (sis != null) {
            for (SubscriptionInfo si : sis) {
                if (matchesSim(telephonyManager, si)) {
                    return si;
                }
            }
        }
        return null;
    }

}
