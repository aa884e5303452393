// Stand-in for the ad service, which is not rebuilt: the screen's calls are kept and show nothing.
package com.mivorio.dev230101.app216861;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
