/*
 * Supplies the expansion-file downloader service with its license public key, the salt held in
 * AppVars and the alarm receiver class it schedules.
 */
package com.jalsanex;

import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FMDownloaderService extends DownloaderService {

	@Override 
	public String getPublicKey() {
		return "BASE64_PUBLIC_KEY_PLACEHOLDER";
	}
	
	@Override
	public byte[] getSALT() { return AppVars.SALT; }

	@Override
	public String getAlarmReceiverClassName() {
		return FMAlarmReceiver.class.getName();
	}
}
