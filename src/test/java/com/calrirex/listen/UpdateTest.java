/*
 * Checks the update prompt that HomePage shows on launch once the privacy policy is agreed, using
 * the version that UpdateApi serves through the stub. With no version set, the served version is
 * newer and an AlertDialog offers the update. With "1.0" served, HomePage stores the answer but
 * shows no dialog. servedVersion clears the served version after each test, so the next one gets
 * the default again.
 */
package com.calrirex.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.appuadate.UpdateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.UpdateApi;

/** The update check on a launch after the privacy policy was agreed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void policyAgreed() {
        Backend.start();
        // A stored "yinsi" of 1 skips the policy screen, so the update check is what the launch
        // shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("canonInfo", Context.MODE_PRIVATE)
                .edit().putInt("yinsi", 1).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void servedVersion() {
        UpdateApi.setVersion(null);
    }

    private static AlertDialog launchUntilDialog(Dialog previous) {
        Robolectric.buildActivity(HomePage.class).setup();
        // Excluding the previous dialog makes a second launch wait for a new AlertDialog instead
        // of returning the dismissed one.
        Backend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOffersApkThatFailsSignatureCheck() {
        AlertDialog dialog = launchUntilDialog(null);
        assertEquals("请升级APP至版本1.1",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("新增听力内容，修复已知问题。",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining closes the dialog; the next launch must offer the update again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.idleUntil(() -> !dialog.isShowing());

        AlertDialog again = launchUntilDialog(dialog);
        // Accepting starts the download; the test waits for the "更新失败" toast that ends it.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(bar.getMax() > 0);
        // The bar reached its maximum, so the whole file arrived, yet it is closed and no apk is
        // left in dataPath.
        assertEquals(bar.getMax(), bar.getProgress());
        assertFalse(bar.isShowing());
        assertFalse(new File(HomePage.dataPath, "englishlisten.apk").exists());
    }

    @Test
    public void versionNotNewerShowsNoDialog() {
        UpdateApi.setVersion("1.0");
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // The info field is set once the version answer arrives; the next wait keeps running the
        // looper another 300 ms so that a late dialog would still show up.
        Backend.idleUntil(() -> ReflectionHelpers.getField(home, "info") != null);
        long end = System.currentTimeMillis() + 300;
        Backend.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals("1.0", ReflectionHelpers.<UpdateInfo>getField(home, "info").getVersion());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
