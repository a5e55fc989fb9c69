/*
 * Holds one runtime permission's name, required flag and granted state, with the granted state
 * read from the system through ContextCompat.checkSelfPermission against
 * OriginNativeActivity.nativeActivity.
 */
package com.obritra;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class FMPermission {

    private boolean required;
    private boolean granted;
    private String name;
    private String description;

    public FMPermission(String name, String description, boolean required) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.granted = false;

        // The permission is queried at construction, so nativeActivity must already be set when an
        // instance is created.
        refreshGrantedStatus();
    }

    public void refreshGrantedStatus(){

        granted = ContextCompat.checkSelfPermission(OriginNativeActivity.nativeActivity, this.name) == PackageManager.PERMISSION_GRANTED;
    }

    public String getName() {
        return name;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Overrides the stored state until the next refreshGrantedStatus call reads it from the system
     * again.
     */
    public void setIsGranted(boolean isGranted) {
        this.granted = isGranted;
    }

}
