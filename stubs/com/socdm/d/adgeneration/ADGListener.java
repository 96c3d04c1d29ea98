/* Stand-in for the ADG ad SDK's listener (not served by any registry). */
package com.socdm.d.adgeneration;

public abstract class ADGListener {

	public abstract void onReceiveAd();

	public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode error);

	public abstract void onOpenUrl();
}
