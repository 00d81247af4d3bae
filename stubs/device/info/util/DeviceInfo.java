/*
 * Stand-in for the device.info.util library, which no registry serves: the phone's name from
 * android.os.Build.
 */
package device.info.util;

import android.os.Build;

public class DeviceInfo {

    /**
     * Manufacturer and model, e.g. "Google Pixel 8"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
            return model;
        return manufacturer + " " + model;
    }
}
