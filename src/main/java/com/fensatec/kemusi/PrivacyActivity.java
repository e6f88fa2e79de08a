/*
 * Shows the policy layout; its back button marks the leave as deliberate and closes the screen, so
 * no background toast follows.
 */
package com.fensatec.kemusi;

import android.os.Bundle;
import android.view.View;

import com.fensatec.carkemusi.R;

/**
 * The full privacy policy, opened from the main menu.
 */
public class PrivacyActivity extends ZSafeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				safe = true;
				finish();
			}
		});
	}
}
