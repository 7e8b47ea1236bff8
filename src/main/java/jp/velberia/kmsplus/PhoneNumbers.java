/*
 * Reduces a phone string to its digits, strips one of five fixed five-digit prefixes from numbers
 * over 15 digits, then trims a leading 86 from 13 digits, the 0 of a leading 01 from 12 digits, or
 * a leading 0086 from 15 digits.
 */
package jp.velberia.kmsplus;

public class PhoneNumbers {
  public static String normalizePhoneNumber(String phoneString) {
    String normalizedPhoneNumber =
        stripCarrierPrefix(phoneString.replaceAll("[^0-9]", "").trim());

    // For example, "17951" followed by "8612345678901" is 18 digits; it loses its prefix to become
    // 13 digits, and the 13-digit case returns "12345678901". Other lengths and starts come back
    // unchanged.
    switch (normalizedPhoneNumber.length()) {
      case 13:
        if (normalizedPhoneNumber.startsWith("86")) {
          return normalizedPhoneNumber.substring(2);
        }
        break;
      case 12:
        if (normalizedPhoneNumber.startsWith("01")) {
          return normalizedPhoneNumber.substring(1);
        }
        break;
      case 15:
        if (normalizedPhoneNumber.startsWith("0086")) {
          return normalizedPhoneNumber.substring(4);
        }
      default:
        break;
    }

    return normalizedPhoneNumber;
  }

  // Removes a known five-digit dialing prefix from numbers longer than 15 digits.
  private static String stripCarrierPrefix(String number) {
    if (number.length() > 15) {
      if ((number.indexOf("12520") == 0) || (number.indexOf("17951") == 0)
          || (number.indexOf("17911") == 0) || (number.indexOf("17909") == 0)
          || (number.indexOf("12593") == 0)) {
        return number.substring(5, number.length());
      }
    }
    return number;
  }
}
