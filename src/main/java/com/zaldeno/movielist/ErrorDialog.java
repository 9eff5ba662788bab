/*
 * Shows a title-less dialog stretched to full screen width. It displays the description string
 * extra from the launching intent in the prompt view, and its cancel button just finishes the
 * activity.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldeno.movieview.R;

public class ErrorDialog extends Activity {
    private TextView mPrompt;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_close);   
        
        //100% width of the dialog
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mPrompt = (TextView) findViewById(R.id.prompt);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });        
        
        // getExtras returns null when the intent carries no extras, so the launcher must supply a
        // description extra.
        Bundle extras = getIntent().getExtras();
        String description = extras.getString("description");
        mPrompt.setText(description);
    }
}
