/*
 * Carries a phone number and its country code as two separate strings; the no-argument constructor
 * leaves both null until the setters fill them.
 */
package com.sydezo.uya.capacitor.common.model;

public class PhoneNumberModel {

    private String number;

    private String countryCode;

    public PhoneNumberModel() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
