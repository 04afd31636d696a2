/* Stand-in: the system OpenID service interface (an AIDL binder interface) as the code names it. */
package k0;

public interface c_2 {
}
