/*
 * Checks BeaconParser's type strings on records built by AndroidPart.
 */
package veltafen.SDK.Beacons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import veltafen.SDK.AndroidPart;

public class BeaconParserTest {

    @Test
    public void onlyWholeStructuresWithTheTagsServiceMakeATag() {
        byte[] tag = AndroidPart.veltafenRecord(AndroidPart.UUID_A, 1, 2, 3000, true);
        assertEquals("VeltaFen iBeacon", BeaconParser.getBeaconType(tag));

        byte[] otherService = tag.clone();
        // Index 32 is the scan response's third byte, so only the iBeacon part still matches.
        otherService[32] = 0x47;
        assertEquals("Other iBeacon", BeaconParser.getBeaconType(otherService));

        // Twenty bytes cut into the iBeacon structure.
        assertEquals("Other", BeaconParser.getBeaconType(Arrays.copyOf(tag, 20)));
    }
}
