/*
 * Two mutable static strings make up one upload target, so a test can point baseUrl at its own
 * local server.
 */
package veltafen.SDK.util;

/**
 * Where battery health records are uploaded: baseUrl + healthPath. An app sets both before it
 * starts battery monitoring; the default is a server on this machine.
 */
public class ServerConfig {

    public static String baseUrl = "http://127.0.0.1:8080";

    public static String healthPath = "/device_health";
}
