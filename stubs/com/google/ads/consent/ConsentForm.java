// Stand-in for the Google Consent SDK. No form page is fetched: load() reports the form loaded and
// show() reports it opened, both to the listener.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;
    private boolean shown;

    private ConsentForm(Builder builder) {
        listener = builder.listener;
    }

    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        shown = true;
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
