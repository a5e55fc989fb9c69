/*
 * Implements FMChartboostInterface with no ad behaviour: the lifecycle, caching and show methods
 * are empty, and the boolean queries (isAvailable, hasInterstitial, hasRewardedVideo,
 * onBackPressed) return false. The only side effect is in initIfNecessary, which logs a debug
 * message when AppVars holds a Chartboost app id.
 */
package com.obritra;

import android.app.Activity;
import android.util.Log;

import com.obritra.game.AppVars;

public class FMChartboostStub implements FMChartboostInterface {

	@Override
	public void initIfNecessary() {

		// An empty app id means nothing is logged; a non-empty id is appended to the end of the
		// log line.
		if(!AppVars.getChartboostAppId().isEmpty()){
			Log.d("chartboost", "trying to start chartboost, but code is using stubbed version! the build.gradle file should have the implemenation added to java src files " + AppVars.getChartboostAppId());
		}

	}

	@Override
	public void setShouldRequestInterstitialsInFirstSession(boolean shouldRequest) {
	}

	@Override
	public void setAutoCacheAds(boolean shouldCache) {
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void cacheInterstitial(String location) {
	}

	@Override
	public boolean hasInterstitial(String location) {
		return false;
	}

	@Override
	public void showInterstitial(String location) {
	}

	@Override
	public void cacheRewardedVideo(String location) {
	}

	@Override
	public boolean hasRewardedVideo(String location) {
		return false;
	}

	@Override
	public void showRewardedVideo(String location) {
	}

}
