// Stand-in for the currency picker library, which is not served: only the members the app calls,
// written from its callers. A currency as java.util.Currency knows it: ISO code, display name in the
// default locale, and a symbol (the one used in a country of that currency when the default locale
// only knows the code). There are no flag images: the flag is 0.
package com.mynameismidori.currencypicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExtendedCurrency {
    private final String code;
    private final String name;
    private final String symbol;

    private ExtendedCurrency(Currency currency) {
        Locale locale = Locale.getDefault();
        code = currency.getCurrencyCode();
        name = currency.getDisplayName(locale);
        symbol = symbolOf(currency, locale);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    int getFlag() {
        return 0;
    }

    /** The currency with that ISO 4217 code, or null when there is none. */
    public static ExtendedCurrency getCurrencyByISO(String code) {
        if (code == null) return null;
        try {
            return new ExtendedCurrency(Currency.getInstance(code.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Every current currency (precious metals and testing codes left out), sorted by code. */
    static List<ExtendedCurrency> getAllCurrencies() {
        List<ExtendedCurrency> all = new ArrayList<>();
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getDefaultFractionDigits() >= 0) all.add(new ExtendedCurrency(c));
        }
        Collections.sort(all, new Comparator<ExtendedCurrency>() {
            @Override
            public int compare(ExtendedCurrency a, ExtendedCurrency b) {
                return a.code.compareTo(b.code);
            }
        });
        return all;
    }

    private static Map<Currency, String> localSymbols;

    private static String symbolOf(Currency currency, Locale locale) {
        String symbol = currency.getSymbol(locale);
        if (!symbol.equals(currency.getCurrencyCode())) return symbol;
        String local = localSymbols().get(currency);
        return local != null ? local : symbol;
    }

    /** For each currency, its symbol in a locale of a country that uses it, when that is not the code. */
    private static synchronized Map<Currency, String> localSymbols() {
        if (localSymbols == null) {
            localSymbols = new HashMap<>();
            for (Locale l : Locale.getAvailableLocales()) {
                if (l.getCountry().length() != 2) continue;
                try {
                    Currency c = Currency.getInstance(l);
                    String local = c == null ? null : c.getSymbol(l);
                    if (local != null && !local.equals(c.getCurrencyCode()) && !localSymbols.containsKey(c)) {
                        localSymbols.put(c, local);
                    }
                } catch (IllegalArgumentException ignored) {
                    // a locale whose country has no currency
                }
            }
        }
        return localSymbols;
    }
}
