// Stand-in for the DFU library's base DFU service, which no registry serves. The device is not
// rebuilt: the service reads the firmware file it is given, checks it as Intel HEX and reports
// progress and completion, or an error for a bad file, to the listeners registered through f.
package b.a.a.a;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public abstract class a extends Service {

    public static final String extraDeviceAddress = "b.a.a.a.EXTRA_DEVICE_ADDRESS";
    public static final String extraFilePath = "b.a.a.a.EXTRA_FILE_PATH";
    public static final int errorFileInvalid = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String address = intent.getStringExtra(extraDeviceAddress);
        for (c listener : new ArrayList<>(f.listeners)) {
            listener.onDfuProcessStarting(address);
        }
        boolean valid;
        try {
            valid = isIntelHex(intent.getStringExtra(extraFilePath));
        } catch (IOException | RuntimeException e) {
            valid = false;
        }
        for (c listener : new ArrayList<>(f.listeners)) {
            if (valid) {
                listener.onProgressChanged(address, 100, 0f, 0f, 1, 1);
                listener.onDfuCompleted(address);
            } else {
                listener.onError(address, errorFileInvalid, 0, "not an Intel HEX file");
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Each record is ":" and hex byte pairs (count, address, type, data, checksum) summing to 0
     * modulo 256; the file ends with an end-of-file record (type 01).
     */
    private static boolean isIntelHex(String path) throws IOException {
        final BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.charAt(0) != ':' || line.length() < 11
                        || line.length() != 11 + 2 * Integer.parseInt(line.substring(1, 3), 16)) {
                    return false;
                }
                int sum = 0;
                for (int i = 1; i < line.length(); i += 2) {
                    sum += Integer.parseInt(line.substring(i, i + 2), 16);
                }
                if ((sum & 0xff) != 0) {
                    return false;
                }
                if (line.substring(7, 9).equals("01")) {
                    return true;
                }
            }
            return false;
        } finally {
            reader.close();
        }
    }
}
