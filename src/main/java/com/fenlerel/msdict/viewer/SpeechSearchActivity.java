/*
 * Voice search first checks for microphone permission and asks for it if it is missing. Once
 * permission is granted, it runs one free-form recognition. The first candidate goes to
 * LookupManager.lookupWord, and the activity closes. When nothing usable is heard or an error
 * arrives, the activity stays open with a status message and does not listen again. onDestroy
 * releases the recognizer if one was created.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.util.ArrayList;

/**
 * Voice search (the "MIC" shortcut): listens once and looks up what was heard as a typed word is.
 */
public class SpeechSearchActivity extends AppCompatActivity implements RecognitionListener {
    private SpeechRecognizer recognizer;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_search);
        statusView = findViewById(R.id.speech_status);

        // Listening starts at once when permission is already granted; otherwise it starts from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startListening();
        } else {
            // Request code 1 is never checked in the result handler.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a denial and closes
        // the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startListening();
        } else {
            finish();
        }
    }

    private void startListening() {
        // The recognizer is created only after permission, so it stays null on denial; onDestroy
        // checks for that.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    @Override
    protected void onDestroy() {
        // destroy releases the platform recognizer; without it the connection to the recognition
        // service would be left open.
        if (recognizer != null) {
            recognizer.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResults(Bundle results) {
        // The candidates come most likely first, and only the first is used.
        ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (heard != null && !heard.isEmpty()) {
            LookupManager.getInstance(this).lookupWord(this, heard.get(0));
            finish();
        } else {
            // The activity stays open here, so the user sees the message and leaves it by going
            // back.
            statusView.setText(R.string.speech_not_heard);
        }
    }

    @Override
    public void onError(int error) {
        // Every error code shows the same message, and listening is not restarted.
        statusView.setText(R.string.speech_not_heard);
    }

    /**
     * This and the callbacks below are required by RecognitionListener; no progress is shown while
     * listening.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
