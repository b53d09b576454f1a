/*
 * Stand-in for Google's ad request, which no registry here serves: it only carries the consent choice.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    final boolean personalized;

    public AdRequest(boolean personalized) {
        this.personalized = personalized;
    }
}
