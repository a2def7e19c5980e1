/*
 * Builds a map from two-letter country code to the country's name in the default locale, one entry
 * for each code from Locale.getISOCountries.
 */
package com.mirelin.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class CountriesNames {

    public static Map<String, String> getCountries() {
		Map<String, String> countriesNames = new HashMap<String, String>();
		for (String isoCountryCode : Locale.getISOCountries()) {
			Locale locale = new Locale("", isoCountryCode);
			// A code that has no three-letter form counts as an empty one.
			String iso3;
			try {
				iso3 = locale.getISO3Country();
			} catch (MissingResourceException e) {
				iso3 = "";
			}
			String iso2 = locale.getCountry();
			String name = locale.getDisplayCountry();
			// A code is kept only when its three-letter code, two-letter code and display name are
			// all non-empty.
			if (!"".equals(iso3) && !"".equals(iso2) && !"".equals(name)) {
				countriesNames.put(iso2, name);
			}
		}
        return countriesNames;
    }
}
