/*
 * Holds the result code of one write, starting at 0 (failed) until setWriteResponce records a
 * confirmation.
 */
package veltafen.SDK.Configuration;

/**
 * The answer to a write: 1 when the tag confirmed the values, 0 when the write failed.
 */
public class CharacteristicsResponce {

    private int writeResponce = 0;

    public int getWriteResponce() {
        return writeResponce;
    }

    public void setWriteResponce(int writeResponce) {
        this.writeResponce = writeResponce;
    }
}
