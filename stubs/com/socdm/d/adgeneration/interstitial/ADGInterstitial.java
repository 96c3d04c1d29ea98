/*
 * Stand-in for the ADG ad SDK's interstitial (not served by any registry; an ad service is not rebuilt).
 * It fetches nothing: preload() makes it ready at once, as a served blank ad would, and show() opens a
 * dialog with a plain grey box that Back or dismiss() closes.
 */
package com.socdm.d.adgeneration.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

public class ADGInterstitial extends View {

	private ADGInterstitialListener listener;
	private boolean ready;
	private Dialog dialog;

	public ADGInterstitial(Context context) {
		super(context);
	}

	public void setLocationId(String locationId) {
	}

	public void setAdListener(ADGInterstitialListener listener) {
		this.listener = listener;
	}

	public void preload() {
		ready = true;
		if (listener != null) {
			listener.onReceiveAd();
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready || dialog != null) {
			return;
		}
		ready = false;
		View ad = new View(getContext());
		ad.setBackgroundColor(Color.GRAY);
		ad.setMinimumHeight(480);
		dialog = new Dialog(getContext());
		dialog.setContentView(ad);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				dialog = null;
				if (listener != null) {
					listener.onCloseInterstitial();
				}
			}
		});
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
