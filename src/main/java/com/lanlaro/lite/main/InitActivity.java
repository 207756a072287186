/*
 * Launch entry point that starts StartActivity and finishes at once, so it does not stay on the
 * back stack.
 */
package com.lanlaro.lite.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InitActivity extends Activity
	{

		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				Intent i = new Intent(this, StartActivity.class);
				startActivity(i);
				finish();
			}
		
	}
