/*
 * Builds the native ad view for Home1Activity when its ad loads. Stale ads are ignored, the logo
 * is hidden, and ad_unit_native1 is inflated into the container and filled from the ad's metadata.
 * The title and call-to-action button are then registered for clicks, and the remaining callbacks
 * only log under the activity's tag.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdListener;
import com.ixlevex.autoearpickupcall.R;

import java.util.ArrayList;
import java.util.List;

final class Home1NativeAdListener implements NativeAdListener {

    private final Home1Activity activity;

    Home1NativeAdListener(Home1Activity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        // Identity check: a callback for any ad other than the one the activity currently holds is
        // dropped.
        if (activity.nativeAd == null || activity.nativeAd != ad) {
            return;
        }
        // GONE frees the logo's space for the ad container made visible in onCreate.
        activity.logo.setVisibility(View.GONE);
        // Unregister last ad
        activity.nativeAd.unregisterView();

        activity.adContainer = activity.findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Add the ad view to the activity layout
        activity.adView = (LinearLayout) inflater.inflate(R.layout.ad_unit_native1, activity.adContainer, false);
        // The inflate above passes the container only for layout params and does not attach, so
        // this addView is the single attach.
        activity.adContainer.addView(activity.adView);

        // Add the AdChoicesView
        LinearLayout adChoicesContainer = activity.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(activity, activity.nativeAd, true);
        // Index 0 places the AdChoices badge before any existing children of its container.
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = activity.adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = activity.adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = activity.adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = activity.adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = activity.adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = activity.adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = activity.adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(activity.nativeAd.getAdvertiserName());
        nativeAdBody.setText(activity.nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(activity.nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space when the ad has no call to action; its text is still
        // set.
        nativeAdCallToAction.setVisibility(activity.nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(activity.nativeAd.getAdCallToAction());
        sponsoredLabel.setText(activity.nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only title and button go in the clickable list; the media and icon views are passed to
        // registration separately.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        activity.nativeAd.registerViewForInteraction(
                activity.adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    @Override
    public final void onError(Ad ad, AdError error) {
        // Errors are only logged, so the layout stays as onCreate left it, with the logo invisible
        // and no ad view added.
        Log.e(activity.tag, "Fail" + error.getErrorMessage());
    }

    @Override
    public final void onAdClicked(Ad ad) {
        Log.d(activity.tag, "Native ad clicked!");
    }

    @Override
    public final void onLoggingImpression(Ad ad) {
        Log.d(activity.tag, "Native ad impression logged!");
    }

    @Override
    public final void onMediaDownloaded(Ad ad) {
        Log.e(activity.tag, "Native ad finished downloading all assets.");
    }
}
