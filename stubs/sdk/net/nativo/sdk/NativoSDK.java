// Stand-in for the Nativo SDK entry point (net.nativo.sdk, vendor repository only): every prefetch
// answers "no fill" through NtvSectionAdapter.onFail, and no ad is ever placed.
package net.nativo.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.nativo.sdk.ntvcore.NtvSectionAdapter;

import java.util.Map;

public final class NativoSDK {
    private static final NativoSDK INSTANCE = new NativoSDK();

    private NativoSDK() {}

    public static NativoSDK getInstance() { return INSTANCE; }

    public void init(Context context) {}

    public void prefetchAdForSection(String sectionUrl, NtvSectionAdapter adapter, Map<String, ?> options) {
        if (adapter != null) adapter.onFail(sectionUrl);
    }

    public void placeAdInView(View view, ViewGroup container, String sectionUrl, int index,
                              NtvSectionAdapter adapter, Map<String, ?> options) {}
}
