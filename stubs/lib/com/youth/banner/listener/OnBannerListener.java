// Stand-in for banner 1.4.x OnBannerListener (not served here): only the members this app calls.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
