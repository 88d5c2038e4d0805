// Stand-in for comScore's content metadata (com.comscore:android-analytics, see StreamingAnalytics):
// the id and title of the streamed content.
package com.comscore.streaming;

/**
 * Its Builder takes only uniqueId and episodeTitle, far fewer fields than comScore's.
 */
public class ContentMetadata {
    final String uniqueId;
    final String episodeTitle;

    private ContentMetadata(Builder builder) {
        this.uniqueId = builder.uniqueId;
        this.episodeTitle = builder.episodeTitle;
    }

    public static class Builder {
        private String uniqueId;
        private String episodeTitle;

        public Builder uniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder episodeTitle(String episodeTitle) {
            this.episodeTitle = episodeTitle;
            return this;
        }

        public ContentMetadata build() {
            return new ContentMetadata(this);
        }
    }
}
