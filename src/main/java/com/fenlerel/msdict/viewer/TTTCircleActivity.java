package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.fenlerel.msdict.viewer.catalog.LookupManager;

/**
 * The tap-to-translate bubble as a small window of its own, opened by TTTService with the copied
 * text in the extra "ttt-text". A tap on the bubble looks the text up; a touch outside closes it.
 */
public class TTTCircleActivity extends Activity implements View.OnClickListener {
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = getIntent().getStringExtra("ttt-text");
        if (TextUtils.isEmpty(text)) {
            finish();
            return;
        }

        setContentView(R.layout.ttt_circle);
        setFinishOnTouchOutside(true);
        View circle = findViewById(R.id.translateCircle);
        ((AnimationDrawable) circle.getBackground()).start();
        circle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        LookupManager.getInstance(this).lookupWord(this, text);
        finish();
    }
}
