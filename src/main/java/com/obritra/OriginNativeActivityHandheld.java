package com.obritra;

/**
 * The launcher activity on phones and tablets.
 */
public class OriginNativeActivityHandheld extends OriginNativeActivity {
}
