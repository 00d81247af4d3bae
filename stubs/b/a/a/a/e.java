// Stand-in for the DFU library's initiator (obfuscated name b.a.a.a.e), which no registry serves.
// Written from the SDK's calls.
package b.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Collects the device address and the firmware file, then starts the DFU service.
 */
public class e {

    private final String address;
    private String filePath;

    public e(String address) {
        this.address = address;
    }

    /**
     * The device name; the stand-in does not use it.
     */
    public e a(String name) {
        return this;
    }

    /**
     * A flag the stand-in does not use.
     */
    public e a(boolean flag) {
        return this;
    }

    /**
     * The firmware file; the stand-in reads it from its path.
     */
    public e a(int fileType, Uri uri, String path) {
        // The DFU library can also take the file by Uri. Here only the path is kept, and a null
        // path ends in errorFileInvalid.
        filePath = path;
        return this;
    }

    /**
     * The init file; the stand-in does not use it.
     */
    public e b(Uri uri, String path) {
        return this;
    }

    public void a(Context context, Class<? extends a> service) {
        final Intent intent = new Intent(context, service);
        intent.putExtra(a.extraDeviceAddress, address);
        intent.putExtra(a.extraFilePath, filePath);
        context.startService(intent);
    }
}
