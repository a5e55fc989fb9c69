package com.obritra;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.obritra.game.AppVars;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the app's runtime permissions. It builds the prompt, handles request results, and
 * continues startup once every required permission is granted.
 */
public class FMPermissionHelper {

    private static List<FMPermission> permissions = new ArrayList<>();
    public static final String TAG = "FMPermissionHelper";
    public static final int REQUEST_PERMISSIONS = 1;
    public static List<String> permissionsToAskFor;

    private static boolean requiredPermissionsStarted = false;

    /**
     * Deduplicates by name, so registering the same permission twice keeps the first instance.
     */
    public static void addPermission(FMPermission permission){

        //already added somehow
        if(getPermission(permission.getName()) != null) return;

        permissions.add(permission);
    }

    /**
     * Returns false only when some required permission is missing and a dialog was shown. Missing
     * optional permissions alone return true, but they are still collected in permissionsToAskFor.
     */
    public static boolean checkPermissions(boolean neverAgain) {

        boolean returnValue = true;

        // Rebuilt on every call, so it lists only the permissions missing right now.
        permissionsToAskFor = new ArrayList<String>();

        boolean anyMustHave = false;

        for (FMPermission permission : permissions) {

            // Refreshes from the system first, since the user may have changed grants in settings.
            permission.refreshGrantedStatus();

            boolean granted = permission.isGranted();
            if (!granted) {

                if(permission.isRequired()){

                    ActivityCompat.shouldShowRequestPermissionRationale(OriginNativeActivity.nativeActivity, permission.getName());

                    anyMustHave = true;
                }

                permissionsToAskFor.add(permission.getName());
            }
        }

        //if any of the permissions are marked as "must-have" and they weren't granted, ask for permission.
        //If any were denied "never again", display the message instead of prompting again
        if (!permissionsToAskFor.isEmpty() && anyMustHave) {

            //at least one permission of the list of required permissions has
            //been denied "never again" so show the denied message
            if (neverAgain) {

                OriginNativeActivity.showPermissionDeniedDialog(AppVars.getString(getApplicationContext(), AppVars.TextIds.MESSAGE_DENIED_REQUIRES_PERMISSIONS));

                returnValue = false;
            } else {

                //build message for all permissions. Make sure to include them in the AndroidManifest.xml file (also see other messages)
                String message = AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_APP_USES_PERMISSIONS) + "\n";

                // Each optional line is added only if that permission was registered, so the
                // message lists what this build can actually ask for.
                message += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PERMISSION_STORAGE) + "\n";
                if(getPermission(Manifest.permission.GET_ACCOUNTS) != null) message += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PERMISSION_CONTACTS) +"\n";
                if(getPermission(Manifest.permission.READ_PHONE_STATE) != null) message += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PERMISSION_PHONE) +"\n";
                if(getPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != null || getPermission(Manifest.permission.ACCESS_FINE_LOCATION) != null) message += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PERMISSION_LOCATION) + "\n";
                if(getPermission(Manifest.permission.READ_CALENDAR) != null || getPermission(Manifest.permission.WRITE_CALENDAR) != null) message += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PERMISSION_CALENDAR) + "\n";
                if(getPermission(Manifest.permission.RECORD_AUDIO) != null) message += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PERMISSION_MICROPHONE) + "\n";

                OriginNativeActivity.showPermissionDialog(message);

                returnValue = false;
            }
        }

        return returnValue;
    }

    //gets a permission given its name
    public static FMPermission getPermission(String permissionName){

        for(FMPermission permission : permissions){

            if(permission.getName().equals(permissionName)){
                return permission;
            }
        }

        return null;
    }

    //handle permissions
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissionsAsked, int[] permissionResults){

        //if the results were requested here, ensure that it was our application that requested this, not some other component
        boolean completelyHandled = false;

        Log.d(TAG, "got permission results");

        //examine each permission result after permissions were requested
        if(requestCode == REQUEST_PERMISSIONS) {

            boolean anyMustDenied = false;
            boolean neverAgain = false;

            // permissionsAsked and permissionResults are parallel arrays indexed together.
            for (int i = 0; i < permissionsAsked.length; i++) {

                FMPermission currentPermission = getPermission(permissionsAsked[i]);

                if (permissionResults[i] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "granted permission: " + permissionsAsked[i]);

                    currentPermission.setIsGranted(true);

                } else {

                    Log.d(TAG, "denied permission: " + permissionsAsked[i]);

                    if (currentPermission.isRequired()) {

                        // After a "don't ask again" denial this returns false, which is what marks
                        // neverAgain.
                        boolean rationaleDisplayed = ActivityCompat.shouldShowRequestPermissionRationale(OriginNativeActivity.nativeActivity, currentPermission.getName());

                        // Any denied required permission that the system will not ask for again
                        // marks neverAgain.
                        neverAgain = neverAgain || !rationaleDisplayed;

                        anyMustDenied = true;
                    }
                }
            }

            if(anyMustDenied){

                Log.e(TAG, "required permissions denied");

                if (neverAgain) Log.e(TAG, "required permissions dismissed forever");

                //trigger all the UI that should happen when required permissions are denied again
                checkPermissions(neverAgain);

            } else {

                boolean allPermissionsGranted = true;

                for(FMPermission permission : permissions){

                    //check for ungranted permissions and break out if something is not granted
                    if(permission.isRequired()){
                        if(!permission.isGranted()){
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                }

                // requiredPermissionsStarted ensures startup continues only once per process, even
                // if results arrive again.
                if(allPermissionsGranted && !requiredPermissionsStarted) {

                    requiredPermissionsStarted = true;

                    //all permissions were granted. Continue installing.
                    OriginNativeActivity.nativeActivity.allPermissionsGrantedContinue();
                }
            }

            completelyHandled = true;
        }

        return completelyHandled;
    }

    public static Context getApplicationContext(){
        return OriginNativeActivity.nativeActivity.getApplicationContext();
    }

}
