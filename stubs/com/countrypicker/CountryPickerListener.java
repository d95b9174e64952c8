package com.countrypicker;

/**
 * Part of the country picker stand-in (see CountryPicker): told the country the user picked.
 */
public interface CountryPickerListener {
    void onSelectCountry(Country country);
}
