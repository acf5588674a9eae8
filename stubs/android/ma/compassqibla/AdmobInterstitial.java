package ma.compassqibla;

import android.app.Activity;

// Stand-in for the interstitial ad: the ad service is not rebuilt here, so Show() shows no ad.
public class AdmobInterstitial {
	public AdmobInterstitial(Activity activity) {
	}

	public void Show() {
	}
}
