/*
 * Configures the expansion-file downloader service by supplying the app's salt, alarm receiver
 * class name and licensing public key to its base class.
 */
package com.obritra;

import com.jalsanex.FMAlarmReceiver;
import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FMDownloaderService extends DownloaderService
{
	public byte[] getSALT(){
		return AppVars.SALT;
	}
	
	/**
	 * Class.getName gives the receiver's fully qualified name, including its package.
	 */
	public String getAlarmReceiverClassName(){
		return FMAlarmReceiver.class.getName();
	}
	
	public String getPublicKey(){
		// Base64-encoded licensing public key of the publisher account
		return "YOUR_BASE64_PUBLIC_KEY";
	}
}
