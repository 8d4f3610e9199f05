/*
 * Robolectric tests of screens that need no server. Four info activities are each built through
 * their lifecycle, and a click on their back label must finish them. The agreement screen must
 * load the bundled terms page. On the third add-camera step, each choice row is clicked in turn:
 * only its own indicator must show, and its notice dialog must appear.
 */
package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.melsatra.archos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    @SuppressWarnings("unchecked")
    @Test
    public void infoScreensOpenAndTheirBackLabelFinishesThem() {
        Class<?>[] screens = { AboutActivity.class, AgreementActivity.class, AddCameraHelpActivity.class,
                AddCameraStep0Activity.class };
        for (Class<?> screen : screens) {
            // The raw cast is what the unchecked suppression covers. setup drives the activity
            // from create through resume so its views exist.
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            activity.findViewById(R.id.navbar_back_button_tv).performClick();
            // The class name is the failure message, which tells which screen did not finish.
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
        Activity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        WebView terms = (WebView) agreement.findViewById(R.id.webwiew);
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals("file:///android_asset/terms.html", shadowOf(terms).getLastLoadedUrl());
    }

    @Test
    public void step3ChoicesMarkTheirIndicatorAndShowTheirNotice() {
        Activity step3 = Robolectric.buildActivity(AddCameraStep3Activity.class).setup().get();
        int[] rows = { R.id.addcamstep3_cable_rl, R.id.addcamstep3_configed_rl, R.id.addcamstep3_qrcode_rl };
        int[] marks = { R.id.addcamstep3_firstc_iv, R.id.addcamstep3_secondc_iv, R.id.addcamstep3_thirdc_iv };
        int[] notices = { R.string.addCamstep3_connect_cable_notice, R.string.addCamstep3_config_already_notice,
                R.string.addCamstep3_check_firmware_notice };
        for (int i = 0; i < rows.length; i++) {
            step3.findViewById(rows[i]).performClick();
            for (int j = 0; j < marks.length; j++) {
                // After each click exactly one of the first three marks is VISIBLE, and the other
                // two are INVISIBLE rather than GONE.
                assertEquals(j == i ? View.VISIBLE : View.INVISIBLE, step3.findViewById(marks[j]).getVisibility());
            }
            // getLatestDialog returns the most recently shown dialog, so each pass checks the
            // dialog its own click opened.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(step3.getString(notices[i]), shadowOf(dialog).getMessage().toString());
        }
        step3.findViewById(R.id.addcamstep3_musicplayback_rl).performClick();
        assertEquals(View.VISIBLE, step3.findViewById(R.id.addcamstep3_fourthc_iv).getVisibility());
        // The fourth row reuses the firmware notice of the third row.
        assertEquals(step3.getString(R.string.addCamstep3_check_firmware_notice),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // None of the choices starts another activity.
        assertEquals(null, shadowOf(step3).getNextStartedActivity());
    }
}
