/*
 * Builds and shows the splash dialog: a vertical layout sized to the display, painted with
 * Cordova's backgroundColor (black by default) and holding the splashscreen drawable, cropped to
 * fill. The dialog goes into the activity's splashDialog field, where removeSplashScreen and
 * onConfigurationChanged find it. It creates views, so showSplash posts it through runOnUiThread.
 */
package com.velsator.nextasy.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

class SplashRunnable implements Runnable {
	
	final MainActivity activity;
	/**
	 * showSplash passes the same activity for both fields.
	 */
	private final MainActivity context;

	SplashRunnable (MainActivity activity, MainActivity context) {
		this.activity = activity;
		this.context = context;
	}
	
	

	@Override
	public void run() {
		Display display = activity.getWindowManager().getDefaultDisplay();

		LinearLayout root = new LinearLayout(context.getActivity());
		root.setMinimumHeight(display.getHeight());
		root.setMinimumWidth(display.getWidth());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(context.getIntegerProperty("backgroundColor", Color.BLACK));
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
		final ImageView splashImageView = new ImageView(context.getActivity());
		splashImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
		// The resource id that startUp copied from the SplashScreen setting.
		splashImageView.setImageResource(context.splashscreen);
		splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		root.addView(splashImageView);
		activity.splashDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

		int flag = activity.getWindow().getAttributes().flags;
		// The splash is made full screen only when the activity's own window is.
		if((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
		{
			activity.splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		activity.splashDialog.setContentView(root);
		// Not cancelable, so Back does not close it.
		activity.splashDialog.setCancelable(false);
		activity.splashDialog.show();
	}
	
}
