package com.srpago.sdkentities.reader;

/**
 * The account's payment preferences, passed to preference edit listeners.
 */
public class PaymentPreferences {
}
