/*
 * Exercises the expansion-file downloader held by the launched activity. With the main file
 * missing, download starts FMDownloaderService, whose licence check refuses under test and leaves
 * the obb folder empty, and the alarm receiver then asks for the service again. With a valid
 * stored zip at the main path, the files count as delivered, verification succeeds once and no
 * service starts. A zip with one byte flipped, or one cut to three bytes, keeps needing
 * verification.
 */
package com.jalsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obritra.AppTest;
import com.obritra.FMObbDownloaderInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ObbDownloaderTest extends AppTest {
    private FMObbDownloaderInterface obb;

    @Before
    public void launchApp() {
        launch();
        obb = activity.obbDownloader;
    }

    /**
     * Pops the next service start Robolectric recorded and requires it to target
     * FMDownloaderService; with none recorded, getNextStartedService gives null and the call
     * fails.
     */
    private Intent nextStartedDownloaderService() {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FMDownloaderService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** A stored (uncompressed) zip, so that a flipped byte reaches an entry's data. */
    private File writeMainObb() throws IOException {
        File file = new File(obb.getMainObb());
        file.getParentFile().mkdirs();
        byte[] data = "the game's data, stored in the expansion file".getBytes();
        ZipEntry entry = new ZipEntry("data.bin");
        // A STORED entry must have its size and CRC-32 set before putNextEntry, or ZipOutputStream
        // throws.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(entry);
            zip.write(data);
        }
        return file;
    }

    @Test
    public void missingFilesAreDownloadedBehindTheLicenceCheckWhichRefuses() {
        // Before any download there is no link to the service.
        obb.connectIfPossible(activity);
        obb.disconnectIfPossible(activity);

        assertFalse(obb.expansionFilesDelivered());
        // true here means the files were missing and the service was asked for, which the next
        // line checks.
        assertTrue(obb.download());
        Intent started = nextStartedDownloaderService();

        obb.connectIfPossible(activity);
        // Runs the service with the very intent that was recorded, as Android would deliver it
        // (flags 0, start id 1).
        Robolectric.buildService(FMDownloaderService.class, started).create().startCommand(0, 1);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not licensed"));
        File obbFolder = new File(obb.getMainObb()).getParentFile();
        // The folder may never have been made, or made and left empty; either way no file was
        // written.
        assertTrue(!obbFolder.exists() || obbFolder.list().length == 0);

        // The downloader's alarm asks for the service again while the files are still missing.
        new FMAlarmReceiver().onReceive(activity, new Intent());
        nextStartedDownloaderService();
    }

    @Test
    public void aDeliveredFileIsVerifiedOnce() throws IOException {
        File file = writeMainObb();

        assertTrue(obb.expansionFilesDelivered());
        assertEquals(file.getAbsolutePath(), obb.getMainObb());
        assertTrue(obb.getMainObb().endsWith("main.1." + activity.getPackageName() + ".obb"));
        assertTrue(obb.getPatchObb().endsWith("patch.1." + activity.getPackageName() + ".obb"));
        // Verification is needed until verifyObb has accepted the file, and not after.
        assertTrue(obb.checkIfVerifyNeeded());
        obb.verifyObb();
        assertFalse(obb.checkIfVerifyNeeded());
        assertFalse(obb.download());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void aDamagedFileDoesNotPass() throws IOException {
        File file = writeMainObb();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The 30-byte local header plus the 8-byte name puts the entry's data at offset 38, so
        // byte 40 lies inside it and the stored CRC no longer matches.
        bytes[40] ^= 0x55;
        Files.write(file.toPath(), bytes);

        obb.verifyObb();
        assertTrue(obb.checkIfVerifyNeeded());
        // A three-byte file is not a zip at all, and it fails too.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        obb.verifyObb();
        assertTrue(obb.checkIfVerifyNeeded());
    }
}
