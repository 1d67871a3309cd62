/*
 * A dialog built from R.layout.alert_dialog, with an icon, a title, a message and up to three
 * buttons, configured only through the nested Builder. The Builder creates the dialog at
 * construction, routes all three buttons' clicks to itself, and each setter changes the views
 * directly and returns the Builder for chaining. On any click the dialog is dismissed first, then
 * the listener for that button receives the matching DialogInterface constant.
 */
package com.valledex.consumerapp.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valledex.consumerapp.R;

public class MyAlertDialog extends Dialog{
	private View title_template;
	private ImageView icon;
	private TextView title;
	private TextView message;
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;
	/**
	 * Protected, so instances come from Builder. The window is centred and full width, with its
	 * height wrapping the content. Views button1, button2 and button3 serve as the positive,
	 * negative and neutral buttons.
	 */
	protected MyAlertDialog(Context context) {
		super(context, R.style.ThemeTranslucentDialog);
		setContentView(R.layout.alert_dialog);
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		title_template = findViewById(R.id.title_template);
		icon = (ImageView)findViewById(R.id.icon);
		title = (TextView)findViewById(R.id.alertTitle);
		message = (TextView)findViewById(R.id.message);
		positiveButton = (Button)findViewById(R.id.button1);
		negativeButton = (Button)findViewById(R.id.button2);
		neutralButton = (Button)findViewById(R.id.button3);
	}

	public static class Builder implements View.OnClickListener {
		private MyAlertDialog alertDialog;
		private DialogInterface.OnClickListener btn1Listener;
		private DialogInterface.OnClickListener btn2Listener;
		private DialogInterface.OnClickListener btn3Listener;
		/**
		 * The dialog and its click wiring exist from this point, so create() only returns this
		 * same instance, also on repeated calls.
		 */
		public Builder(Context context) {
			alertDialog = new MyAlertDialog(context);
			alertDialog.negativeButton.setOnClickListener(this);
			alertDialog.positiveButton.setOnClickListener(this);
			alertDialog.neutralButton.setOnClickListener(this);
		}
		public Builder setIcon(Drawable icon) {
			alertDialog.icon.setImageDrawable(icon);
			return this;
		}
		public Builder setIcon(int iconId) {
			alertDialog.icon.setImageResource(iconId);
			return this;
		}
		public Builder setTitle(String title) {
			// Only a null title hides the whole title bar; an empty string keeps it visible.
			alertDialog.title_template.setVisibility(title == null?View.GONE: View.VISIBLE);
			alertDialog.title.setText(title);
			return this;
		}
		public Builder setMessage(CharSequence msg) {
			alertDialog.message.setText(msg);
			return this;
		}
		public Builder setCancelable(boolean cancelable) {
			alertDialog.setCancelable(cancelable);
			return this;
		}
		public Builder setPositiveButton(String btn, DialogInterface.OnClickListener listener) {
			// A button becomes visible only through its setter. A null listener is allowed; a
			// click then only dismisses the dialog.
			alertDialog.positiveButton.setVisibility(View.VISIBLE);
			alertDialog.positiveButton.setText(btn);
			btn1Listener = listener;
			return this;
		}
		public Builder setNegativeButton(String btn, DialogInterface.OnClickListener listener) {
			alertDialog.negativeButton.setVisibility(View.VISIBLE);
			alertDialog.negativeButton.setText(btn);
			btn2Listener = listener;
			return this;
		}
		public Builder setNeutralButton(String btn, DialogInterface.OnClickListener listener) {
			alertDialog.neutralButton.setVisibility(View.VISIBLE);
			alertDialog.neutralButton.setText(btn);
			btn3Listener = listener;
			return this;
		}
		public MyAlertDialog create() {
			return alertDialog;
		}
		@Override
		public void onClick(View v) {
			alertDialog.dismiss();
			if(v == alertDialog.positiveButton) {
				if(btn1Listener != null) {
					btn1Listener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
				}
			} else if(v == alertDialog.negativeButton) {
				if(btn2Listener != null) {
					btn2Listener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
				}
			} else if(v == alertDialog.neutralButton) {
				if(btn3Listener != null) {
					btn3Listener.onClick(alertDialog, DialogInterface.BUTTON_NEUTRAL);
				}
			}
		}
		
	}
}
