// Stand-in for the DFU library's empty progress-listener adapter (obfuscated name b.a.a.a.d),
// which no registry serves. Written from the SDK's calls.
package b.a.a.a;

public class d implements c {

    @Override
    public void onDeviceConnecting(String deviceAddress) {
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
    }
}
