/*
 * Runs as a dialog that confirms deletion of the paths passed in EXTRA_PATHS. The message names
 * the first path and counts the rest. OK starts a worker thread, which asks the handler to show a
 * progress dialog on the UI thread. The worker then calls FileCommander's delete, sets RESULT_OK
 * or RESULT_UNKNOWN and finishes. Cancel returns RESULT_CANCELED. onDestroy dismisses a
 * still-visible progress dialog before the window goes away.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldeno.movieview.R;

import java.io.File;

public class DeleteDialog extends Activity {

	public static final String EXTRA_PATHS = "extra_path";

	/**
	 * 削除処理に失敗した場合に設定する結果コードです。
	 */
	public static final int RESULT_UNKNOWN = RESULT_FIRST_USER + 1;

	/**
	 * 削除対象のパスです。
	 */
	private String[] mTargetPaths = null;

	/** 待機ダイアログです。 */
	private Dialog mWaitDialog = null;

	/** 待機ダイアログを表示することを通知するイベントを識別するコードです。 */
	private static final int MSG_SHOW_WAIT = 0;

	/** このアクティビティに関連付けられるハンドラです。 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler, the UI thread, so the worker thread can
			// request the dialog without touching views itself.
			if (msg.what == MSG_SHOW_WAIT)
				showWaitDialog(true);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.dialog_delete);

		// ダイアログのアイコンを変更します。
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_alert);

		Intent intent = this.getIntent();
		this.mTargetPaths = intent.getStringArrayExtra(EXTRA_PATHS);

		// ダイアログのメッセージを変更します。
		String desc = null;
		final Resources r = getResources();
		try {
			// A missing extra leaves mTargetPaths null. Indexing it then throws
			// NullPointerException, and the catch falls back to the single-item message with an
			// empty name.
			final File f = new File(mTargetPaths[0]);
			if (mTargetPaths.length == 1) {
				desc = String.format(r.getString(R.string.desc_delete),
						f.getName());
			} else if (mTargetPaths.length > 1) {
				// Example: three paths produce the first file's name and the number 2, the count
				// of the other paths.
				desc = String.format(r.getString(R.string.desc_delete_multi),
						f.getName(), mTargetPaths.length - 1);
			}
		} catch (NullPointerException e) {
			desc = String.format(r.getString(R.string.desc_delete), "");
		}

		final TextView tv = (TextView) findViewById(R.id.dialog_targetname);
		tv.setText(desc);
	}

	/**
	 * このダイアログに含まれるOKボタンを押下したことを通知するイベントを処理します。
	 * @param v 押下されたView
	 */
	public void onOkClick(View v) {
		// One deletion at a time: a second tap finds the button off.
		v.setEnabled(false);
		final Thread t = new Thread() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_SHOW_WAIT);
				try {
					FileCommander fc = new FileCommander(DeleteDialog.this,
							mTargetPaths);
					// setResult is called before finish so the caller receives the code. If a
					// NullPointerException is raised, no result is set here.
					if (fc.delete())
						DeleteDialog.this.setResult(RESULT_OK);
					else
						DeleteDialog.this.setResult(RESULT_UNKNOWN);
				} catch (NullPointerException e) {
				}
				DeleteDialog.this.finish();
			}
		};
		t.start();
	}

	/**
	 * このダイアログに含まれるキャンセルボタンを押下したことを通知するイベントを処理します。
	 * @param v 押下されたView
	 */
	public void onCancelClick(View v) {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		if (mWaitDialog != null && mWaitDialog.isShowing())
			mWaitDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * 削除処理中のため待機ダイアログを表示します。
	 * @param isShow trueで表示、falseで消去
	 */
	private void showWaitDialog(boolean isShow) {
		if (isShow) {
			// Skips creating a second dialog while one is already showing. A false argument does
			// nothing.
			if (mWaitDialog == null || !mWaitDialog.isShowing()) {
				mWaitDialog = ProgressDialog.show(DeleteDialog.this, null,
						getResources().getString(R.string.wait), true, true);
				mWaitDialog.setCancelable(false); // バックキーで閉じないようにします。
			}
		}
	}
}
