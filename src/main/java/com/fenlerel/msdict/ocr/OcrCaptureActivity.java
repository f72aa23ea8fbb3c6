package com.fenlerel.msdict.ocr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.util.List;

import ocr.standin.CameraSource;
import ocr.standin.TextRecognizer;

/**
 * Camera lookup: shows the camera preview and the word the recogniser reads; a tap on the word
 * looks it up as a typed word is. The extra "width" is the screen width in pixels, which sizes
 * the 4:3 preview.
 */
public class OcrCaptureActivity extends AppCompatActivity implements TextRecognizer.Listener, View.OnClickListener {
    private SurfaceView preview;
    private TextView wordView;
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_capture);
        preview = findViewById(R.id.ocr_preview);
        wordView = findViewById(R.id.ocr_word);
        wordView.setOnClickListener(this);

        int width = getIntent().getIntExtra("width", getResources().getDisplayMetrics().widthPixels);
        preview.getLayoutParams().height = width * 3 / 4;
        cameraSource = new CameraSource(new TextRecognizer(this));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraSource.start(preview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        cameraSource.stop();
        super.onPause();
    }

    /**
     * Without the camera permission the screen has nothing to show. Once it is granted, onResume
     * starts the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    public void onTextRecognized(List<String> words) {
        wordView.setText(words.get(0));
    }

    @Override
    public void onClick(View v) {
        String word = wordView.getText().toString();
        if (!word.isEmpty()) {
            LookupManager.getInstance(this).lookupWord(this, word);
            finish();
        }
    }
}
