package com.fenlerel.msdict.ocr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.OtherAppLookupTest;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SpeechSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import app.config.SettingsFacade;
import ocr.standin.CameraSource;

@RunWith(RobolectricTestRunner.class)
public class CameraAndVoiceLookupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theWordTheCameraReadsIsLookedUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraSource.setScene("  apple, pie");
        OcrCaptureActivity a = Robolectric.buildActivity(OcrCaptureActivity.class,
                new Intent(app, OcrCaptureActivity.class).putExtra("width", 800)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(600, a.findViewById(R.id.ocr_preview).getLayoutParams().height);
        TextView word = a.findViewById(R.id.ocr_word);
        assertEquals("apple", word.getText().toString());
        word.performClick();
        OtherAppLookupTest.assertLookupOf("apple", shadowOf(a).getNextStartedActivity());
        CameraSource.setScene(null);
    }

    @Test
    public void theWordHeardIsLookedUp() {
        assertEquals(SpeechSearchActivity.class, SettingsFacade.getActivityClass());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechSearchActivity a = Robolectric.buildActivity(SpeechSearchActivity.class).setup().get();

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("pear", "bear")));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnResults(results);

        OtherAppLookupTest.assertLookupOf("pear", shadowOf(a).getNextStartedActivity());
    }
}
