package veltafen.SDK.util;

import java.util.ArrayList;

/**
 * The region lists that the scan service sends in a Bundle as Serializable; receivers read them as
 * ArrayList.
 */
public class RegionList<T> extends ArrayList<T> {
}
