// Stand-in for Google Drive's API (play-services-drive), which no registry here serves: only the
// app-folder scope that the sign-in options ask for.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
