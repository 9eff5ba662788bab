/*
 * Checks that ErrorDialog shows its description extra in the prompt view and finishes when the
 * view with id cancel is clicked.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zaldeno.movieview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {
	@Test
	public void showsTheDescriptionAndClosesOnTheButton() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorDialog.class)
				.putExtra("description", "The file can't be read.");
		ErrorDialog dialog = Robolectric.buildActivity(ErrorDialog.class, intent).setup().get();

		assertEquals("The file can't be read.",
				((TextView) dialog.findViewById(R.id.prompt)).getText().toString());
		// A single click on cancel must be enough to finish the activity, with no confirmation
		// step.
		dialog.findViewById(R.id.cancel).performClick();
		assertTrue(dialog.isFinishing());
	}
}
