// The object whose float property app.transfer.CompatUtils' abstract setValue/getValue write and read:
// the target type of a FloatPropertyCompat-style property (androidx.dynamicanimation and the newer
// Material that animates with it are not served). Nothing in the build implements those methods.
package app.device;

public interface DeviceProperty {
}
