/*
 * Stand-in for the ConsentSDK library (GDPR consent for ads), which no registry here serves.
 * It keeps the calls the app makes: the user's region is taken from the device locale's country,
 * the consent dialog asks for personalised or non-personalised ads and remembers the answer.
 */
package com.ayoubfletcher.consentsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Counts the user as in the EEA when the default locale's country is in a fixed list; ad requests
 * are personalised by the stored answer, by default only outside that list. checkConsent shows a
 * non-cancelable Yes/No dialog, stores Yes as personalised and reports the locale check. Builder
 * keeps only the activity and a static privacy-policy text.
 */
public class ConsentSDK {
    private static final String PREFS = "consent_sdk";
    private static final String PERSONALIZED = "personalized";
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");

    private final Activity activity;

    private ConsentSDK(Activity activity) {
        this.activity = activity;
    }

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    public static boolean isUserLocationWithinEea(Context context) {
        return EEA.contains(Locale.getDefault().getCountry());
    }

    public static AdRequest getAdRequest(Context context) {
        return new AdRequest(prefs(context).getBoolean(PERSONALIZED, !isUserLocationWithinEea(context)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Shows the consent dialog as Builder.dialog; the answer is stored and reported to the callback.
     */
    public void checkConsent(final ConsentCallback callback) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs(activity).edit().putBoolean(PERSONALIZED, which == DialogInterface.BUTTON_POSITIVE).apply();
                callback.onResult(isUserLocationWithinEea(activity));
            }
        };
        Builder.dialog = new AlertDialog.Builder(activity)
                .setTitle("Ads")
                .setMessage("Show ads picked for you? Privacy policy: " + Builder.privacyPolicy)
                .setCancelable(false)
                .setPositiveButton("Yes", answer)
                .setNegativeButton("No", answer)
                .show();
    }

    public static class Builder {
        public static Dialog dialog;
        private static String privacyPolicy;
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addCustomLogTag(String tag) {
            return this;
        }

        public Builder addPrivacyPolicy(String url) {
            privacyPolicy = url;
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK(activity);
        }
    }
}
