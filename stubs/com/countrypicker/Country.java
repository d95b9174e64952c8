package com.countrypicker;

/**
 * Part of the country picker stand-in (see CountryPicker): a country by its ISO 3166 code, with
 * its name and dial prefix.
 */
public class Country {
    private final String code;
    private final String name;
    final String dialPrefix;

    Country(String code, String name, String dialPrefix) {
        this.code = code;
        this.name = name;
        this.dialPrefix = dialPrefix;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
