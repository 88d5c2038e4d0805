// Stand-in for Nativo NtvSectionAdapter (net.nativo.sdk, vendor repository only). Java, so Kotlin
// implementations may declare the parameters nullable or not.
package net.nativo.sdk.ntvcore;

import android.view.View;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

public interface NtvSectionAdapter {
    void hasbuiltView(View view, NtvBaseInterface baseView, NtvAdData adData);

    void needsDisplayLandingPage(String sectionUrl, int adId);

    void needsDisplayClickOutURL(String sectionUrl, String clickOutUrl);

    Class<?> registerLayoutClassForIndex(int index, NtvAdData.NtvAdTemplateType templateType);

    void onReceiveAd(String sectionUrl, NtvAdData adData);

    void onFail(String sectionUrl);

    boolean shouldPlaceAdAtIndex(String sectionUrl, int index);
}
