/*
 * Stand-in for the ADG ad SDK's banner (not served by any registry; an ad service is not rebuilt).
 * It fetches nothing: it shows a plain grey box of its frame size, and start() reports a received ad.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ADG extends View {

	public enum AdFrameSize {
		RECT(300, 250), LARGE(320, 100);

		final int width, height;

		AdFrameSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private AdFrameSize adFrameSize = AdFrameSize.RECT;
	private ADGListener listener;

	public ADG(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setLocationId(String locationId) {
	}

	public void setAdFrameSize(AdFrameSize adFrameSize) {
		this.adFrameSize = adFrameSize;
	}

	public void setAdListener(ADGListener listener) {
		this.listener = listener;
	}

	public void setReloadWithVisibilityChanged(boolean reload) {
	}

	public void setFillerRetry(boolean retry) {
	}

	public void start() {
		if (listener != null) {
			listener.onReceiveAd();
		}
	}

	public void stop() {
		// No ad loads or rotates here, so there is nothing to halt; start() reports a new ad again.
	}

	public void destroyAdView() {
		listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adFrameSize.width * density), (int) (adFrameSize.height * density));
	}
}
