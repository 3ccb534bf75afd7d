package com.dalrolia.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.R;

/**
 * Short messages and the app's small two-button and one-button dialogs.
 */
public class ToastUtils {

	/** Callable from any thread: the toast is shown on the main thread. */
	public static void show(final Context context, final String msg) {
		// From a background thread the toast appears only when the main looper gets to it.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows a dialog with msg and two buttons: left (for example "取消") and right (for example
	 * "确定"). The listeners decide what happens; the dialog stays until they dismiss it.
	 */
	public static Dialog showDialogDelete(Context context, String msg, String leftText,
			String rightText, View.OnClickListener leftListener,
			View.OnClickListener rightListener) {
		Dialog dialog = createDialog(context, R.layout.dialog_delete_remind, msg);
		TextView tv_qx = (TextView) dialog.findViewById(R.id.tv_qx);
		TextView tv_qd = (TextView) dialog.findViewById(R.id.tv_qd);
		tv_qx.setText(leftText);
		tv_qd.setText(rightText);
		// A null listener makes its button do nothing, and the dialog stays open.
		tv_qx.setOnClickListener(leftListener);
		tv_qd.setOnClickListener(rightListener);
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a dialog with msg and one "确定" button; a tap closes it and then runs listener.
	 */
	public static Dialog showDialogMsgQd(Context context, String msg,
			final View.OnClickListener listener) {
		final Dialog dialog = createDialog(context, R.layout.dialog_operation_qd_remind, msg);
		TextView tv_qd = (TextView) dialog.findViewById(R.id.tv_qd);
		tv_qd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the listener runs, so the listener may open another
				// one. listener must not be null, since it is called without a check.
				dialog.dismiss();
				listener.onClick(v);
			}
		});
		dialog.show();
		return dialog;
	}

	private static Dialog createDialog(Context context, int layoutId, String msg) {
		Dialog dialog = new Dialog(context, R.style.dialog2);
		dialog.setContentView(layoutId);
		Window win = dialog.getWindow();
		// Zero padding with MATCH_PARENT lets the layout set the dialog's width itself.
		// PhotoPickUtil uses the same setup but at the bottom.
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setGravity(Gravity.CENTER);
		win.setAttributes(lp);
		// Every layout passed in needs a TextView with the id tv_msg, or this line throws.
		TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
		tv_msg.setText(msg);
		return dialog;
	}
}
