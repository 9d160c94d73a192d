// Stand-in for a Fabric kit (see Fabric in this folder).
package io.fabric.sdk.android;

/**
 * Not generic, unlike Fabric's Kit<Result>.
 */
public abstract class Kit {
}
