/*
 * Hands out a key-exchange ByteSink through its one getExchange method.
 */
package keyexchange;

public interface ExchangeProvider {
    ByteSink getExchange();
}
