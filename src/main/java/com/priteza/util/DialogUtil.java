/*
 * Holds one static progress dialog. showProgressDialog builds and shows a new indeterminate
 * spinner on each call, replacing the reference. cancelProgressDialog closes only the most recent
 * one, and only while it is still showing. Back cancels it; outside touches do not.
 */
package com.priteza.util;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {
	private static ProgressDialog mProgressDialog;

	public static void showProgressDialog(Context context, String msg) {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(msg);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mProgressDialog.show();
	}

	/**
	 * Cancel ProgressDialog
	 */
	public static void cancelProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog.cancel();
		}
	}

	/**
	 * @return the mProgressDialog
	 */
	public static ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

}
