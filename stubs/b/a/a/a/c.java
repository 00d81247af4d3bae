// Stand-in for the DFU library's progress listener (obfuscated name b.a.a.a.c), which no registry
// serves. Written from the SDK's calls.
package b.a.a.a;

/**
 * Told about a firmware update, for the device with the given address.
 */
public interface c {

    void onDeviceConnecting(String deviceAddress);

    void onDfuProcessStarting(String deviceAddress);

    void onEnablingDfuMode(String deviceAddress);

    void onFirmwareValidating(String deviceAddress);

    void onDeviceDisconnecting(String deviceAddress);

    void onDfuCompleted(String deviceAddress);

    void onDfuAborted(String deviceAddress);

    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onError(String deviceAddress, int error, int errorType, String message);
}
