// Stand-in for the currency picker library, which is not served: only the members the app calls,
// written from its callers. Told which currency the user tapped.
package com.mynameismidori.currencypicker;

public interface CurrencyPickerListener {
    void onSelectCurrency(String name, String code, String symbol, int flagDrawableResID);
}
