// Stand-in under the minified name the code uses for Kotlin stdlib's Function1 (kotlin.jvm.functions): a one-argument function, a(arg) = invoke.
package F2;

public interface k_2 {
    Object a(Object argument);
}
