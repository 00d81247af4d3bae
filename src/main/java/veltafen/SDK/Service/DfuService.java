package veltafen.SDK.Service;

/**
 * The service that the DFU initiator starts to update a tag's firmware; the DFU library's base
 * service does the work.
 */
public class DfuService extends b.a.a.a.a {
}
