/*
 * Reads a URL from a text box and hands it to MovieView as ACTION_VIEW data. It then finishes, so
 * Back from the player skips this screen.
 */
package com.zaldeno.movieview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Plays a typed URL in MovieView, which also takes YouTube URLs. An empty URL is refused.
 */
public class OpenURL extends Activity {
	private EditText mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_url);
		setTitle(R.string.open_url);

		mUrl = (EditText)findViewById(R.id.url);
		findViewById(R.id.url_play).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed so that input made only of spaces counts as empty; the screen then stays
				// open with a toast.
				String url = mUrl.getText().toString().trim();
				if (url.length() == 0) {
					Toast.makeText(OpenURL.this, R.string.open_url_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(OpenURL.this, MovieView.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				finish();
			}
		});
	}
}
