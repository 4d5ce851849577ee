// Stand-in for Facebook Account Kit's PhoneNumber: a number as typed (raw) and its digits.
package com.facebook.accountkit;

public class PhoneNumber {

    private final String rawPhoneNumber;

    public PhoneNumber(String rawPhoneNumber) {
        this.rawPhoneNumber = rawPhoneNumber;
    }

    public String getPhoneNumber() {
        return rawPhoneNumber.replaceAll("[^0-9]", "");
    }

    public String getRawPhoneNumber() {
        return rawPhoneNumber;
    }

    @Override
    public String toString() {
        return rawPhoneNumber;
    }
}
