package cz.dorvezo.jni;

/**
 * Country of a dialled number (Callee.getCountryRecord): three-letter flag code and country name.
 */
public class CountryCodeRecord {
    public String mFlag;
    public String mTitle;
}
