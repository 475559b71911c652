/*
 * Orders devices so those with ONLINE status come before all others, ranking two online or two
 * non-online devices as equal. The raw Comparator casts both arguments to Device, so other element
 * types throw ClassCastException.
 */
package com.intel.shg.notification;

import com.zenrivio.shp.router.Device;

import java.util.Comparator;

public class OnlineFirstComparator implements Comparator {
    public int compareOnlineFirst(Device a, Device b) {
        if (a.getStatus() == Device.OnlineStatus.ONLINE && b.getStatus() == Device.OnlineStatus.ONLINE) {
            return 0;
        }
        if (a.getStatus() == Device.OnlineStatus.ONLINE) {
            return -1;
        } else if (b.getStatus() == Device.OnlineStatus.ONLINE) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareOnlineFirst((Device)lhs, (Device)rhs);
    }

}
