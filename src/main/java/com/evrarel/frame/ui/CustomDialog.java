/*
 * A PopupWindow sized to its inflated layout that serves as a one-button message dialog. The
 * constructor keeps the message and button views. setMessage and setPositiveButton fill those
 * views in. setCancelable controls whether the back key or an outside touch closes it. show
 * centres it over the activity's decor view. The context must be an Activity because show casts
 * it.
 */
package com.evrarel.frame.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrarel.framework.R;

public class CustomDialog extends PopupWindow {
	private Context mContext;
	private TextView mMessage;
	private Button mPositiveButton;

	public CustomDialog(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.custom_dialog_holo, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mContext = context;
		mMessage = getContentView().findViewById(R.id.custom_dialog_message);
		mPositiveButton = getContentView().findViewById(R.id.custom_dialog_ok);
		// A background lets a touch outside reach the popup, so that it can be cancelled
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setMessage(int resId) {
		mMessage.setText(resId);
	}

	public void setPositiveButton(int textId, View.OnClickListener listener) {
		mPositiveButton.setText(textId);
		// Going through this overload always dismisses after the listener runs; callers wanting
		// the dialog to stay use setPositiveButtonListener with false.
		setPositiveButtonListener(listener, true);
	}

	// dismiss says whether a click also closes the dialog
	public CustomDialog setPositiveButtonListener(final View.OnClickListener listener, final boolean dismiss) {
		mPositiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a null listener the button can still close the dialog when dismiss is true.
				if(listener != null)
					listener.onClick(v);
				
				if(dismiss)
					dismiss();
			}
		});
		return this;
	}

	// A cancelable dialog closes on the back key and on a touch outside it
	public CustomDialog setCancelable(boolean cancelable) {
		setFocusable(cancelable);
		setOutsideTouchable(cancelable);
		return this;
	}

	public void show() {
		// A non-Activity context makes this cast throw ClassCastException.
		final View decor = ((Activity) mContext).getWindow().getDecorView();
		// In onCreate the activity's window has no token yet: wait until it is attached
		decor.post(new Runnable() {
			
			@Override
			public void run() {
				// CENTER with offsets 0,0 places the popup in the middle of the activity's window.
				showAtLocation(decor, Gravity.CENTER, 0, 0);
			}
		});
	}
}
