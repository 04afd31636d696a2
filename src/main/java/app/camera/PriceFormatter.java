/*
 * Turns a stored amount and currency code into display text. formatCurrency builds a locale
 * currency formatter whose symbol is replaced with a short form and whose fraction digits are
 * pinned to one count. formatAmount uses it when fallbackText is set, and otherwise prefixes the
 * raw amount with a symbol or code chosen by a switch.
 */
package app.camera;

import android.os.Build;

import app.billing.CatalogResult;
import Messages.ShapeFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Price display data: an amount, its currency code and an optional
 * preformatted text.
 */
public final class PriceFormatter {
    public final BillingPeriod settings;
    public final String symbol;
    public final String amount;
    public final String currencyCode;
    public final String fallbackText;

    public PriceFormatter(BillingPeriod period, String formattedPrice, String formattedTrialPrice,
            String priceAmountMicros, String introductoryPriceAmountMicros,
            String introductoryPricePeriod) {
        // Only the first, fourth and sixth arguments are stored, as symbol, amount and
        // currencyCode; fallbackText is set to null.
        this.settings = period;
        symbol = CatalogResult.normalize(formattedPrice);
        CatalogResult.normalize(formattedTrialPrice);
        amount = CatalogResult.normalize(priceAmountMicros);
        CatalogResult.normalize(introductoryPriceAmountMicros);
        currencyCode = CatalogResult.normalize(introductoryPricePeriod);
        fallbackText = null;
    }

    public final DecimalFormat formatCurrency(Locale locale, int zero) {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, which
        // formatAmount catches.
        final Currency currency = Currency.getInstance(currencyCode);
        final DecimalFormat result =
                (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        result.setCurrency(currency);
        final DecimalFormatSymbols formatSymbols = result.getDecimalFormatSymbols();
        final int categoryWidth = 3;
        final String localizedSymbol;
        // From API 30 ICU supplies the narrow symbol; older devices use a fixed
        // table for common currencies and the locale symbol otherwise.
        if (Build.VERSION.SDK_INT >= 30) {
            localizedSymbol = android.icu.util.Currency.getInstance(currency.getCurrencyCode()).getName(
                    locale, categoryWidth, null);
        } else switch (currency.getCurrencyCode()) {
            case "USD": case "CAD": case "MXN": case "AUD": case "NZD":
            case "SGD": case "HKD": case "TWD":
                localizedSymbol = "$";
                break;
            case "EUR":
                localizedSymbol = "\u20ac";
                break;
            case "GBP":
                localizedSymbol = "\u00a3";
                break;
            case "JPY": case "CNY":
                localizedSymbol = "\u00a5";
                break;
            case "KRW":
                localizedSymbol = "\u20a9";
                break;
            case "INR":
                localizedSymbol = "\u20b9";
                break;
            default:
                localizedSymbol = currency.getSymbol(locale);
                break;
        }
        formatSymbols.setCurrencySymbol(localizedSymbol);
        result.setDecimalFormatSymbols(formatSymbols);
        result.setMinimumFractionDigits(zero);
        result.setMaximumFractionDigits(zero);
        return result;
    }

    /** Amount with its currency symbol, or the preformatted text when one is set. */
    public final String formatAmount(Locale locale) {
        if (fallbackText != null) {
            if (amount != null && currencyCode != null) {
                try {
                    final BigDecimal value = new BigDecimal(amount);
                    // Fraction digits are the larger of the currency default and the amount's
                    // scale after trailing zeros are stripped: with EUR, "12.345" gives 3, "10.00"
                    // gives max(2, 0) = 2, and "1E+3" has scale -3, floored to 0, so 2. A zero
                    // amount is given scale 0 directly.
                    return formatCurrency(locale,
                            Math.max(Currency.getInstance(currencyCode).getDefaultFractionDigits(),
                                    Math.max(0, (value.signum() == 0
                                            ? new BigDecimal(BigInteger.ZERO, 0)
                                            : value.stripTrailingZeros()).scale())))
                            .format(value);
                } catch (IllegalArgumentException e) {
                    // A malformed amount throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so it lands here along with unknown codes.
                    return fallbackText;
                }
            }
            return fallbackText;
        }
        final String result;
        if (amount == null) {
            return null;
        } else {
            // Codes are upper-cased with Locale.US so "usd" matches; the locale argument plays no
            // part in this branch.
            final String currency = currencyCode == null
                    ? "" : currencyCode.toUpperCase(Locale.US);
            switch (currency) {
                case "JPY": case "CNY": result = "\u00a5"; break;
                case "USD": result = "$"; break;
                case "EUR": result = "\u20ac"; break;
                case "GBP": result = "\u00a3"; break;
                // Other codes become a prefix plus a space, such as "CHF "; a null or empty code
                // gives no prefix.
                default: result = currency.isEmpty() ? "" : currency + " "; break;
            }
        }

        return ShapeFactory.concat(result, amount);
    }

}
