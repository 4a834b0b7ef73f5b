// Stand-in for Fabric's Kit (io.fabric.sdk.android): a part started through Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
