// Plain stand-in for the Fabric SDK (not rebuilt): a service that Fabric.with starts.
package io.fabric.sdk.android;

/**
 * An interface here; in Fabric, Kit is an abstract class.
 */
public interface Kit {
}
