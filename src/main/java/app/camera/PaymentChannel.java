/*
 * Lists the three payment channels the app can name.
 */
package app.camera;

public enum PaymentChannel {
    WECHAT, ALIPAY, GOOGLE_PLAY
}
