/*
 * Connects the native game layer to Google Play Games: it shows leaderboards and achievements,
 * reports scores and achievement progress, saves and loads one snapshot keyed by the app id, and
 * asks for a Play Store review. Play Games clients are created lazily from the account held by
 * googleAuth and cached until onDisconnected clears them. Cloud save and load run asynchronously,
 * and uploadResultsPending and downloadBusy limit each to one request in flight. Outcomes reach
 * native code through OriginJNIFunctions.originOnCloudEvent or originOnCloudData. The multiplayer
 * match methods of the interface do nothing or return false.
 */
package com.jalsanex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obritra.FMGoogleApiAuthInterface;
import com.obritra.FMGoogleApiInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.IOException;

public class FMGoogleApi implements FMGoogleApiInterface {
	public static final String TAG = "googleapi";

	/**
	 * Static reference that the constructor sets to the most recently built instance.
	 */
	private static FMGoogleApi instance;
	
	public FMGoogleApiAuth googleAuth;
	
	private AchievementsClient achievementsClient;
	private LeaderboardsClient leaderboardsClient;
	private SnapshotsClient snapshotsClient;
	
	public int MAX_KEYS;
	/**
	 * Set to 1 when a snapshot save starts and reset to 0 on each terminal outcome of that save;
	 * while it is above zero, saveToCloud refuses new saves.
	 */
	public int uploadResultsPending;
	/**
	 * A value of -1 means no upload error has been recorded; processUploadResults reports any
	 * other value as the error type.
	 */
	public int uploadErrorType;
	/**
	 * Compared with numBytesToUpload by processUploadResults; saveToCloud resets this to 0 and
	 * sets the target to the payload length.
	 */
	public int numBytesUploaded;
	public int numBytesToUpload;

	/**
	 * True while a cloud load is in flight; the load's completion listener clears it before
	 * looking at the outcome.
	 */
	public boolean downloadBusy;
	
	
	
	/**
	 * The delete and exists helpers below both resolve the path through this method, so they
	 * always refer to the same file in the native resource directory.
	 */
	private String getOldCloudDataFilePath() {
		return OriginNativeActivity.getResourceDir() +"/oldCloud.dat";
	}

	private void deleteLocalOldCloudData() {
		new File(getOldCloudDataFilePath()).delete();
	}

	private boolean oldCloudDataExists() {
		return new File(getOldCloudDataFilePath()).exists();
	}
	
	/**
	 * Initialize your google api object here
	 */
	public FMGoogleApi() {
		instance = this;
		MAX_KEYS = 4;
		uploadResultsPending = 0;
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = 0;
		
		downloadBusy = false;
		
		// The three clients stay null here; they are created on first use, after sign-in has
		// supplied an account.
		googleAuth = new FMGoogleApiAuth();

		achievementsClient = null;
		leaderboardsClient = null;
		snapshotsClient = null;
	}

	/**
	 * Built from the account that is signed in at the first call and reused afterwards; the
	 * leaderboard and snapshot getters below follow the same pattern.
	 */
	private AchievementsClient getAchievementsClient() {
		if (achievementsClient == null) {
			achievementsClient = Games.getAchievementsClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());
		}
		return achievementsClient;
	}
	
	private LeaderboardsClient getLeaderboardsClient() {
		if (leaderboardsClient == null) {
			leaderboardsClient = Games.getLeaderboardsClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());
		}
		return leaderboardsClient;
	}
	
	private SnapshotsClient getSnapshotsClient() {
		if (snapshotsClient == null) {
			snapshotsClient = Games.getSnapshotsClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());
		}
		return snapshotsClient;
	}

	/**
	 * Drops all three cached clients so they are rebuilt for whichever account signs in next, then
	 * tells native code that the player is logged out.
	 */
	public void onDisconnected() {
		achievementsClient = null;
		leaderboardsClient = null;
		snapshotsClient = null;
		
		OriginJNIFunctions.originLogOutPlayer();
	}
	
	private void processUploadResults() {
		// Does nothing while an upload is pending. Equal byte counts mean success, for example 500
		// of 500 bytes gives event (1,0). Otherwise a recorded error type is reported with detail
		// 10, and a mismatch with no recorded error is reported with detail 11.
		if (uploadResultsPending > 0) { return; }
		
		if (numBytesUploaded == numBytesToUpload) {
			OriginJNIFunctions.originOnCloudEvent(1,0);
		}
		else if (uploadErrorType != -1) {
			OriginJNIFunctions.originLogBugReportLow("cloud: upload error: "+uploadErrorType);
			OriginJNIFunctions.originOnCloudEvent(uploadErrorType,10);
		}
		else {
			OriginJNIFunctions.originLogBugReportLow("cloud: num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
			Log.e(TAG, "num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
			OriginJNIFunctions.originOnCloudEvent(0,11);
		}
	}
	
	//Returns true if Google Play Services is available
	public boolean isGooglePlayServicesAvailable(Activity activity, boolean shouldLog) {
		
		// Any status other than SUCCESS counts as unavailable, and the numeric status is logged
		// only when shouldLog is true.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (status == ConnectionResult.SUCCESS) {
			return true;
		}
		else {
			if (shouldLog) {
				Log.e(TAG, "google play services unavailable..."+status);
			}
			return false;
		}
	}
	
	
	@Override
	public void onPause() {
		//no op
	}

	@Override
	public void onResume() {
		// On each resume, control passes to the auth object so it can check the sign-in state.
		googleAuth.shouldBeLoggedIn();
	}

	@Override
	public void promptForGooglePlayServicesDownload() {
		// A failure shows the required-services dialog through the failure listener, a
		// cancellation through the complete listener. Only success sets the flag and moves on to
		// the permission check.
		GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(OriginNativeActivity.nativeActivity).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					Log.d(TAG,"google api is available, proceed");
					OriginNativeActivity.gotGooglePlayServicesDone = true;
					OriginNativeActivity.nativeActivity.googleApiIsAvailableCheckPermissions();
				}
				else if (task.isCanceled()) {
					OriginNativeActivity.nativeActivity.showGooglePlayServicesRequiredDialog();
				}				
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				OriginNativeActivity.nativeActivity.showGooglePlayServicesRequiredDialog();
			}
		});
	}

	@Override
	public FMGoogleApiAuthInterface getAuth() {
		return googleAuth;
	}
	
	@Override
	public void appCloseManualOnLeftRoom() {
		
	}

	@Override
	public void endMatch() {
		
	}

	@Override
	public boolean hasMatch() {
		return false;
	}

	@Override
	public void sendMatchData(byte[] data, boolean isFinal, String[] activePlayers) {
		
	}

	@Override
	public boolean waitingForMorePlayers() {
		return false;
	}

	@Override
	public void automatch(String[] activePlayers, int minPeople, int maxPeople, int variant) {
		
	}

	@Override
	public void joinInvitationMatch(String invitationId) {
		
	}

	@Override
	public void showInvitations() {
	}

	@Override
	public void showLeaderboard(String leaderboardName) {
        // A null name returns with no toast, and an empty name opens the list of all leaderboards
        // instead of a single one.
        if (leaderboardName == null) {
        	return;
        }
        
        // Both the connection and the API sign-in must hold; otherwise the player gets a toast and
        // no request is made.
        if (googleAuth.isConnected() && googleAuth.isApiSignedIn()) {
        	if (leaderboardName.equals("")) {
        		Log.d(TAG, "showing all leaderboards");
        		// The intent arrives asynchronously, and only a successful fetch starts the
        		// activity, with request code 1004 for leaderboards (achievements use 1003). No
        		// failure listener is attached.
        		getLeaderboardsClient().getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>(){
        			@Override
        			public void onSuccess(Intent intent) {
        				OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
        			}
        		});
        	}
        	else {
        		Log.d(TAG, "showing leaderboard: " + leaderboardName);
                getLeaderboardsClient().getLeaderboardIntent(leaderboardName).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
						OriginNativeActivity.nativeActivity.startActivityForResult(
								intent, 1004);
                    }
                });
        	}
        }
        else {
        	Log.e(TAG, "trying to showLeaderboard, but not connected to Google Play Services");
        	OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!",true);
        }
	}

	@Override
	public void showAchievements() {
        if (googleAuth.isConnected() && googleAuth.isApiSignedIn()) {
        	Log.d(TAG, "showing achievements");
        	getAchievementsClient().getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
        		@Override
				public void onSuccess(Intent intent) {
        			OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1003);
				}
        	});
        }
        else {
        	Log.e(TAG, "trying to showAchievements, but not connected to google play services");
        	OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!",true);
        }
	}

	@Override
	/**
	 * Writes the data to the app's snapshot and commits it, reporting the outcome through
	 * OriginJNIFunctions.originOnCloudEvent().
	 */
	public void saveToCloud(byte[] dataToSave, boolean overwrite) {
        // The checks run in order: not connected gives (2,1), a payload over 1 MB (more than
        // 1,048,576 bytes) gives (7,2), and a save already running gives (6,3). A payload of
        // exactly 1,048,576 bytes passes.
        if (!googleAuth.isConnected()) {
        	Log.e(TAG, "trying to save to cloud, but not connected to google services");
        	OriginJNIFunctions.originOnCloudEvent(2, 1);
        	return;
        }
        if (dataToSave.length > 1024*1024) {
        	Log.e(TAG, "trying to save to cloud, but data is more than 1 MB");
        	OriginJNIFunctions.originOnCloudEvent(7, 2);
        	return;
        }
        if (uploadResultsPending > 0) {
        	Log.e(TAG, "trying to save to cloud, but it is busy");
        	OriginJNIFunctions.originOnCloudEvent(6, 3);
        	return;
        }
        
        Log.d(TAG, "saving to cloud: "+dataToSave.length +" bytes");
        
        // Resets the counters that processUploadResults compares.
        uploadErrorType = -1;
        numBytesUploaded = 0;
        numBytesToUpload = dataToSave.length;
        
        // Set before the asynchronous open, so a second call made while this save runs is rejected
        // as busy.
        uploadResultsPending = 1;
        
    	// The true argument opens the app-id snapshot and creates it when it is missing.
    	getSnapshotsClient()
			.open(OriginNativeActivity.getAppId(), true)
			.addOnCompleteListener(
				new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					@Override
					public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
						SnapshotsClient.DataOrConflict<Snapshot> result;
						try {
							// getResult throws RuntimeExecutionException when the open failed;
							// that case and a null result both end the save and clear the pending
							// flag.
							result = task.getResult();
						} catch (RuntimeExecutionException e) {
							OriginJNIFunctions.originLogBugReportLow(
								"cloud: RuntimeExecutionException trying to get result from cloud upload");
							Log.e(TAG, "RuntimeExecutionException trying to get result from cloud upload");
							OriginJNIFunctions.originOnCloudEvent(0, 12);
							uploadResultsPending = 0;
							return;
						}
						if (result == null) {
							Log.e(TAG, "null task result");
							OriginJNIFunctions.originLogBugReportLow("cloud: null task result");
							OriginJNIFunctions.originOnCloudEvent(0, 13);
							uploadResultsPending = 0;
							return;
						}
						
						Snapshot data;
						// A conflict is first resolved with the server's version; this listener
						// then runs again on the resolved snapshot, which takes the bytes. The
						// two versions are not merged.
						if (result.isConflict()) {
							data = result.getConflict().getSnapshot();
							getSnapshotsClient().resolveConflict(result.getConflict().getConflictId(), data).addOnCompleteListener(this);
							// Returning here leaves uploadResultsPending at 1 until the resolved
							// snapshot comes back through this same listener.
							return;
						}
						else {
							data = result.getData();
						}
		
						if (data != null && data.getSnapshotContents() != null)
						{
							// The whole payload replaces the snapshot contents.
							data.getSnapshotContents().writeBytes(dataToSave);
		
							// Keeps the existing metadata but sets the description to the app name
							// and the played time to zero.
							SnapshotMetadataChange metadataChange =
							  new SnapshotMetadataChange.Builder()
								.fromMetadata(data.getMetadata())
							    .setDescription(OriginNativeActivity.getAppName())
							    .setPlayedTimeMillis(0)
							    .build();
		
							getSnapshotsClient()
								.commitAndClose(data, metadataChange)
								.addOnCompleteListener(
									new OnCompleteListener<SnapshotMetadata>() 
									{
										@Override
										public void onComplete(Task<SnapshotMetadata> task) {
											// The commit result is the final outcome of the save,
											// so the pending flag is cleared after either event.
											if (!task.isSuccessful())
											{
												Log.e(TAG, "failed to commit Snapshot.");
												OriginJNIFunctions.originOnCloudEvent(0, 5);
											}
											else
											{
												OriginJNIFunctions.originOnCloudEvent(1, 0);
											}
											uploadResultsPending = 0;
										}
									}
								);
						}
						else {
							// A missing snapshot or missing contents ends the save with detail 4.
							Log.e(TAG, "snapshot is null");
							OriginJNIFunctions.originOnCloudEvent(0, 4);
							uploadResultsPending = 0;
							return;
						}
					}
				});
	}
	
	/**
	 * If we are connected to google, then start the query for cloud data
	 */
	public void loadFromCloud() {
        // The checks run in order: not connected reports (5,6), and a load already running reports
        // (6,7).
        if (!googleAuth.isConnected()) {
        	Log.e(TAG, "trying to load from cloud, but not connected to google services");
        	OriginJNIFunctions.originOnCloudEvent(5, 6);
        	return;
        }
		if (downloadBusy) {
        	Log.e(TAG, "trying to save to cloud, but it is busy");
        	OriginJNIFunctions.originOnCloudEvent(6, 7);
        	return;
    	}
		
        Log.d(TAG, "starting cloud load");
		downloadBusy = true;

		// The false argument opens without creating, so a missing snapshot is not made here; the
		// third argument is passed unchanged to the client.
		getSnapshotsClient()
			.open(OriginNativeActivity.getAppId(), false, 3)
			.continueWith(
					new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() 
					{
	                    @Override
	                    public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
	                        // On success the whole contents are read and the snapshot is
	                        // discarded. The bytes, or null on a read error, become the value of
	                        // the continuation task.
	                        if (task.isSuccessful()) 
							{
								Snapshot data = task.getResult().getData();
								
								// A read error leaves null, which is reported below as load
								// failure code 9.
								byte[] outcloudData = null;
								try { outcloudData = data.getSnapshotContents().readFully(); } catch (IOException e) {
									Log.e(TAG, "Exception reading snapshot: "+e.getMessage());
								}
								// The snapshot is only read, so it is closed without a commit.
								getSnapshotsClient().discardAndClose(data);
							
								return outcloudData;
							}
							else
							{
								Snapshot data = task.getResult().getData();

								if (data == null)
								{
									return new byte[0];
								}
								
								if (task.getResult().isConflict()) {
									byte[] outcloudData = new byte[0];
									try { outcloudData = data.getSnapshotContents().readFully(); } catch (IOException e) {
										Log.e(TAG, "Exception reading snapshot: "+e.getMessage());
									}
									
									return outcloudData;
								}
								else{
									Log.e(TAG, "cloud save fail: "+task.getException().toString());
								}
							}
	                        
	                        return null;
	                    }
	                }).addOnCompleteListener(
						new OnCompleteListener<byte[]>() {
							@Override
							public void onComplete(Task<byte[]> task) {
								// Cleared before the result is examined, so a new load can start
								// whatever this one returned.
								downloadBusy = false;
								byte[] result;
								try {
									result = task.getResult();
								} catch (RuntimeExecutionException e) {
									// When the continuation throws, its task fails and getResult
									// throws here; that failure is reported with detail 8.
									Log.e(TAG, "cloud load fail: RuntimeExecutionException: "+task.getException().toString());
									OriginJNIFunctions.originOnCloudEvent(3, 8);
									result = null;
								}
	        					// A null value, such as one left by a read error, is reported as
	        					// (3,9). Any non-null array, even an empty one, is passed to
	        					// native code.
	        					if (result == null) {
	        						Log.e(TAG, "cloud load fail: null result: "+task.getException());
	        						OriginJNIFunctions.originOnCloudEvent(3, 9);
	        					}
	        					else {
	        						OriginJNIFunctions.originOnCloudData(result);
	        					}
							}
						});
	}

	@Override
	public void reportAchievement(String achievementId, int percentComplete) {
		// Null or empty ids are dropped silently, before the connection check.
		if (achievementId == null || achievementId.length() == 0) { return; } 
		
        if (googleAuth.isConnected() && googleAuth.isApiSignedIn()) {
        	Log.d(TAG, "reporting achievement: "+achievementId+" : "+percentComplete+"%");
        	
        	// Progress is sent as a step count equal to the percentage. At 100 or more the
        	// achievement is also unlocked, so 100 sends setSteps(id, 100) and then unlock(id).
        	// Neither returned task is awaited.
        	getAchievementsClient().setSteps(achievementId, percentComplete);
        	if (percentComplete >= 100) {
        		getAchievementsClient().unlock(achievementId);
        	}
        }
        else {
        	Log.e(TAG, "trying to reportAchievement, but not connected to google play services");
        }	
	}

	@Override
	public void reportScore(String leaderboardID, int score) {
		// The connection is checked before the id, so when not connected an empty id is logged
		// only as the connection error.
		if (!googleAuth.isConnected() || !googleAuth.isApiSignedIn()) {
			Log.e(TAG, "trying to reportScore, but not connected to google play services");
			return;
		}

		if (leaderboardID == null || leaderboardID.length() == 0) {
			Log.e(TAG, "trying to reportScore, but leaderboard id is null: "+leaderboardID);
			return;
		}

		Log.d(TAG, "reporting score: "+leaderboardID+" : "+score);
		// The submit task is not awaited, so a failed submission is not reported here.
		getLeaderboardsClient().submitScore(leaderboardID, score);
	}

	@Override
	public void showReviewPrompt(Activity activity) {
		// Builds a review manager on the application context and requests review info. The flow is
		// launched on the native activity only when that request succeeds, and a failure is only
		// logged.
		final ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if (task.isSuccessful()) {
					// We can get the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();
					Log.d("reviewprompt", "review prompt success: "+reviewInfo.toString());
					manager.launchReviewFlow(OriginNativeActivity.nativeActivity, reviewInfo);
				} else {
					// There was some problem, log or handle the error code.
					Log.d("reviewprompt", "review prompt failure");
				}
			}
		});
	}

}
