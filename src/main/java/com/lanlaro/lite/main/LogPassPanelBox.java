/*
 * Builds a two-line floating window and fills it from data that other windows send.
 * createAndAttachView makes the login and password views, and onReceiveData writes each value
 * behind its localized label. onReceiveData needs those views, so createAndAttachView must run
 * first.
 */
package com.lanlaro.lite.main;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaro.lite.util.AppUtils;

import wei.mark.standout.StandOutWindow;

/**
 * Floating panel that shows a card's login and password over another app (ItemDetailFragment sends
 * them as "login" and "password").
 */
public class LogPassPanelBox extends StandOutWindow {

	private TextView loginView;
	private TextView passwordView;

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		loginView = new TextView(this);
		passwordView = new TextView(this);
		box.addView(loginView);
		box.addView(passwordView);
		frame.addView(box);
	}

	@Override
	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		// A missing key gives null, which shows as the text "null" after the label.
		loginView.setText(AppUtils.getStringByName(this, "panel_login", "string") + ": " + data.getString("login"));
		passwordView.setText(AppUtils.getStringByName(this, "panel_password", "string") + ": " + data.getString("password"));
	}
}
