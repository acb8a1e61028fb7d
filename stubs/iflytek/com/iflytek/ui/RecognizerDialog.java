// Stand-in for the iFlytek speech SDK (no package registry serves it); see README.
package com.iflytek.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.speech.RecognizerResult;

import java.util.ArrayList;

/**
 * Stand-in for the iFlytek speech SDK's recogniser dialog. Nothing is heard: the phrase is typed,
 * and OK hands it to the listener as one result, then ends the recognition.
 */
public class RecognizerDialog {
	private Context mContext;
	private String mEngine;
	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, String params) {
		mContext = context;
	}

	public void setEngine(String engine, String params, String grammar) {
		mEngine = engine;
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public void show() {
		final EditText phrase = new EditText(mContext);
		new AlertDialog.Builder(mContext)
				.setTitle(mEngine)
				.setView(phrase)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
						results.add(new RecognizerResult(phrase.getText().toString()));
						mListener.onResults(results, true);
						mListener.onEnd(null);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
