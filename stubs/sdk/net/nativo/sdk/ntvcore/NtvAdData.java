// Stand-in for Nativo NtvAdData (net.nativo.sdk, vendor repository only): an ad read from, and kept
// as, its JSON content (keys named after the getters; "adType" holds an NtvAdType name).
package net.nativo.sdk.ntvcore;

import org.json.JSONException;
import org.json.JSONObject;

public class NtvAdData {
    public enum NtvAdType { NATIVE, CLICK_OUT }

    /** The SDK's ad layout templates; this stand-in places no ads, so it has none. */
    public enum NtvAdTemplateType {}

    private final JSONObject content;
    private final boolean adContentAvailable;

    private NtvAdData(JSONObject content) {
        adContentAvailable = content != null && content.length() > 0;
        this.content = content != null ? content : new JSONObject();
    }

    public static NtvAdData initWithAdContent(JSONObject content) { return new NtvAdData(content); }

    public JSONObject getRawContent() { return content; }

    public boolean isAdContentAvailable() { return adContentAvailable; }

    public NtvAdType getAdType() {
        String name = content.optString("adType");
        for (NtvAdType type : NtvAdType.values()) {
            if (type.name().equals(name)) return type;
        }
        return null;
    }

    public String getSectionUrl() { return content.optString("sectionUrl", null); }

    public void setSectionUrl(String sectionUrl) {
        try {
            content.put("sectionUrl", sectionUrl);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSponsoredArticleURL() { return content.optString("sponsoredArticleURL", null); }

    public String getTitle() { return content.optString("title", null); }

    public String getAuthorName() { return content.optString("authorName", null); }

    public String getAuthorImageURL() { return content.optString("authorImageURL", null); }

    public String getPreviewImageURL() { return content.optString("previewImageURL", null); }

    public String getPreviewText() { return content.optString("previewText", null); }
}
