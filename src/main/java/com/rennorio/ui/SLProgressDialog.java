/*
 * A progress dialog that cannot be cancelled, shows a custom layout on each show, and puts a given
 * title into that layout's text view.
 */
package com.rennorio.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.valledex.consumerapp.R;

public class SLProgressDialog extends ProgressDialog {

	private TextView tv_title;
	
	public SLProgressDialog(Context context) {

		super(context);
		// Back presses cannot dismiss it, so code must dismiss it.
		this.setCancelable(false);
	}

	/**
	 * Does nothing until a show method has found the title view.
	 */
	public void setTitle(String title) {
		
		if(tv_title != null)
		{
			tv_title.setText(title);
		}
	}
	
	@Override
	public void show() {
		
		super.show();
		setContentView(R.layout.dialog_progress);
		// Looked up again on every show, after the layout is set.
		tv_title = (TextView) findViewById(R.id.slprogresstitle);
	}
	
	public void show(String title) {
		
		super.show();
		setContentView(R.layout.dialog_progress);
		tv_title = (TextView) findViewById(R.id.slprogresstitle);
		
		// the title view only exists once the content view is set
		this.setTitle(title);
	}
}
