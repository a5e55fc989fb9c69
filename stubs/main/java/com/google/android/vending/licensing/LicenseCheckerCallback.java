// Stand-in for the licensing library, which no registry here serves: what a licence check answers.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void dontAllow(int reason);
}
