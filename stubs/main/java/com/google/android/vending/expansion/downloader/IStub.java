// Stand-in for the APK expansion downloader library, which no registry here serves: the client's
// link to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);
}
