/*
 * Shows the installed package's version name in a formatted line and closes when the close button
 * is pressed.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldeno.movieview.R;

/**
 * The what's-new screen EditPreferences.ShowUpdate opens: the installed version and a close
 * button.
 */
public class UpdateNotify extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_notify);
		setTitle(R.string.update_notify_title);

		// This text stays as the version when the package lookup fails.
		String version = getString(R.string.device_info_default);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.update_version)).setText(
				String.format(getString(R.string.update_notify_version), version));

		findViewById(R.id.update_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only finishes, going back to whatever screen opened it.
				finish();
			}
		});
	}
}
