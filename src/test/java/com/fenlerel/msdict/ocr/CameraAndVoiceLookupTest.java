/*
 * Follows a word from the camera and from speech recognition to the lookup each one starts. It
 * also walks the launcher shortcuts from the manifest, through the licence screen, to their target
 * screens. Robolectric supplies granted permissions, a recognizer whose results the test triggers,
 * and loopers that settle() drains between steps, while CameraSource is given the scene to read.
 * throughLauncher and open build each next activity from the intent the previous one started, so
 * the chain runs as the system would launch it.
 */
package com.fenlerel.msdict.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.testing.SampleServer;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.ArticleViewerFragment;
import com.fenlerel.msdict.viewer.EulaActivity;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.OtherAppLookupTest;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SpeechSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.config.SettingsFacade;
import ocr.standin.CameraSource;

@RunWith(RobolectricTestRunner.class)
public class CameraAndVoiceLookupTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theWordTheCameraReadsIsLookedUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The scene has leading spaces and a comma, yet the word shown is "apple", so the first
        // word is taken with both trimmed.
        CameraSource.setScene("  apple, pie");
        OcrCaptureActivity a = Robolectric.buildActivity(OcrCaptureActivity.class,
                new Intent(app, OcrCaptureActivity.class).putExtra("width", 800)).setup().get();
        // Idling lets the camera result posted to the main thread reach the word view.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(600, a.findViewById(R.id.ocr_preview).getLayoutParams().height);
        TextView word = a.findViewById(R.id.ocr_word);
        assertEquals("apple", word.getText().toString());
        word.performClick();
        OtherAppLookupTest.assertLookupOf("apple", shadowOf(a).getNextStartedActivity());
        // The scene is static, so clearing it keeps it from leaking into other tests.
        CameraSource.setScene(null);
    }

    @Test
    public void theWordHeardIsLookedUp() {
        // The settings name the speech screen as the activity class used here.
        assertEquals(SpeechSearchActivity.class, SettingsFacade.getActivityClass());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpeechSearchActivity a = Robolectric.buildActivity(SpeechSearchActivity.class).setup().get();

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("pear", "bear")));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Of the two candidates, only the first, "pear", is looked up.
        recognizer.triggerOnResults(results);

        OtherAppLookupTest.assertLookupOf("pear", shadowOf(a).getNextStartedActivity());
    }

    /** The launcher reads the shortcuts from the launcher activity's meta-data and starts their intents. */
    @Test
    public void launcherShortcutsOpenTheDictionaryVoiceSearchAndTheCamera() throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName launcher = pm.getLaunchIntentForPackage(app.getPackageName()).getComponent();
        // The shortcuts come from the XML named by the "android.app.shortcuts" meta-data on the
        // launcher activity.
        XmlResourceParser xml = pm.getActivityInfo(launcher, PackageManager.GET_META_DATA).loadXmlMetaData(pm, "android.app.shortcuts");
        Map<String, Intent> shortcuts = new LinkedHashMap<>();
        String label = null;
        // Each intent tag is paired with the label of the shortcut tag read most recently.
        // LinkedHashMap keeps the shortcuts in file order, which the next assertion checks.
        for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlResourceParser.START_TAG && xml.getName().equals("shortcut")) {
                label = app.getString(xml.getAttributeResourceValue(ANDROID, "shortcutShortLabel", 0));
            } else if (e == XmlResourceParser.START_TAG && xml.getName().equals("intent")) {
                shortcuts.put(label, new Intent(xml.getAttributeValue(ANDROID, "action")).setClassName(
                        xml.getAttributeValue(ANDROID, "targetPackage"), xml.getAttributeValue(ANDROID, "targetClass")));
            }
        }
        assertEquals(Arrays.asList("Dictionary", "Voice search", "Camera search"), new ArrayList<>(shortcuts.keySet()));

        // The sample server and a fully written sample dictionary in the cache path let the
        // looked-up word open an article.
        SampleServer.start(app);
        // the whole sample, as downloaded
        SampleDictionary.write(LookupManager.getInstance(app).getCachePath());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertTrue(throughLauncher(shortcuts.get("Dictionary")) instanceof MainActivity);

        Activity voice = throughLauncher(shortcuts.get("Voice search"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("pear")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The speech screen starts the main screen with the word, and that screen is built here
        // from the intent.
        MainActivity main = (MainActivity) open(shadowOf(voice).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // the lookup help
        settle();
        // The article viewer in the main container and "pear" in the q4 view show that the lookup
        // ran.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ArticleViewerFragment);
        assertEquals("pear", ((TextView) main.findViewById(R.id.q4)).getText().toString());

        assertTrue(throughLauncher(shortcuts.get("Camera search")) instanceof OcrCaptureActivity);
    }

    /** The launcher activity, its licence terms accepted on the first start, forwards to the screen of the shortcut. */
    public static Activity throughLauncher(Intent shortcut) throws Exception {
        // Every shortcut targets the licence screen, which forwards to the screen the shortcut is
        // for.
        assertEquals(EulaActivity.class.getName(), shortcut.getComponent().getClassName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, shortcut).setup().get();
        // A licence screen that is already finishing forwards at once; otherwise it waits for the
        // check box and the button.
        if (!eula.isFinishing()) {
            ((CheckBox) eula.findViewById(R.id.n0)).setChecked(true);
            eula.findViewById(R.id.I).performClick();
        }
        return open(shadowOf(eula).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws Exception {
        // Loads the class named by the intent's component and builds it as an activity with that
        // intent.
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return a;
    }

    private static void settle() {
        // Five rounds let tasks posted by earlier tasks run as well, delayed ones included.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }
}
