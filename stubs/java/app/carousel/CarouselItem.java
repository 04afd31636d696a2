// A keyline of Material's carousel (KeylineState.Keyline, package-private in the served Material 1.12.0) under
// the name that the app's copy of Material's carousel debug decoration (app.carousel.CarouselDecoration) lists.
package app.carousel;

/**
 * A keyline of the carousel, one per item, which CarouselDecoration draws a line for. The
 * decoration's list holds none, so it draws nothing.
 */
public final class CarouselItem {
}
