/*
 * Describes a beacon filter as four values fixed at construction. Value-based equals and hashCode
 * let regions be compared and used as map keys or set members.
 */
package veltafen.SDK.VeltafenDevice;

import java.io.Serializable;

/**
 * A named set of iBeacons: those with this UUID, major and minor. A null field matches any value.
 * Regions travel in Bundles (Serializable) and in the saved service state (Gson).
 */
public class Region implements Serializable {

    /**
     * Fixed, so serialized regions still deserialize as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private Integer major;
    private Integer minor;

    public Region(String name, String uuid, Integer major, Integer minor) {
        this.name = name;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Region))
            return false;
        Region r = (Region) o;
        // The name takes part, so two regions with the same filter but different names are not
        // equal.
        return (name == null ? r.name == null : name.equals(r.name))
                && (uuid == null ? r.uuid == null : uuid.equals(r.uuid))
                && (major == null ? r.major == null : major.equals(r.major))
                && (minor == null ? r.minor == null : minor.equals(r.minor));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal regions hash alike; null
        // fields are allowed.
        return java.util.Arrays.hashCode(new Object[]{name, uuid, major, minor});
    }
}
