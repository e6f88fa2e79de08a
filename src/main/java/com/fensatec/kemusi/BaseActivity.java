/*
 * Adds a full-screen loading overlay to activities that extend it: showLoading inflates the
 * overlay on first use, attaches it over the content and spins its image, and hideLoading stops
 * the animation and hides it.
 */
package com.fensatec.kemusi;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.fensatec.carkemusi.R;

public class BaseActivity extends ZSafeActivity {
	private View loading = null;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	public void showLoading(){
		if(loading==null){
			loading = View.inflate(this, R.layout.pop_loading, null);
			loading.setVisibility(View.GONE);
			this.addContentView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		loading.setVisibility(View.VISIBLE);
		View view = loading.findViewById(R.id.imageView);
		RotateAnimation ra=new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		ra.setDuration(2000);
	    // Spins about the image centre at 2000 ms per turn, and 60 repeats after the first run
	    // give 61 turns, so about 122 seconds of spinning.
	    ra.setRepeatCount(60);
	    view.setAnimation(ra);
		ra.startNow();
	}

	public void hideLoading(){
		if(loading!=null) {
			loading.clearAnimation();
			loading.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
