/*
 * Chooses the one media entry of an article best suited for playback from its audio and video
 * items. All entries of those items are gathered; a lone entry is taken if its media class is
 * video or audio. Otherwise each video or audio entry is ranked by MIME type, and the first entry
 * with the highest rank is returned. The result is null when the article is null or no entry
 * qualifies.
 */
package com.obdaro.android.domain.video;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

public class VideoFilter {

    /**
     * MIME strings are matched with exact, case-sensitive `equals`.
     */
    private static String MIME_MPEGURL = "application/x-mpegurl";
    private static String MIME_WEBM = "video/webm";
    private static String MIME_3GP = "video/3gpp";
    private static String MIME_MP4 = "video/mp4";
    /**
     * Higher rank wins; the mpegurl, webm and mp4 types tie at 5, so among them the earlier entry
     * is chosen.
     */
    private static int RANK_MPEGURL = 5;
    private static int RANK_WEBM_ICECREAM = 5;
    private static int RANK_MP4 = 5;
    private static int RANK_3GP = 4;
    private static int RANK_OTHER_VIDEOMIME = 1;
    private static int RANK_OTHER = 0;

    public static MediaEntry getMostCompatibleVideoEntry(Article article) {
        MediaEntry mostCompatibleVideoEntry = null;
        if (article == null) {
            return mostCompatibleVideoEntry;
        }

        List<MediaEntry> videoEntries = new ArrayList<>();
        Iterable<MediaItem> mediaList = article
                .getMedia(MediaItem.MediaType.AUDIO, MediaItem.MediaType.VIDEO);

        // Flattens every item's entries into one list, skipping items whose entry list is null or
        // empty.
        if (!Iterables.isEmpty(mediaList)) {
            for (MediaItem mediaItem : mediaList) {
                List<MediaEntry> entryList = mediaItem.getEntries();
                if (entryList != null && !entryList.isEmpty()) {
                    videoEntries.addAll(entryList);
                }
            }
        }

        // With exactly one entry no ranking happens; a lone entry of another media class yields
        // null.
        if (videoEntries.size() == 1) {
            // a single entry is used as is if it is video or audio
            MediaEntry videoEntry = videoEntries.get(0);
            if (MediaItem.MediaType.VIDEO.equals(videoEntry.getMediaClass()) || MediaItem.MediaType.AUDIO.equals(videoEntry.getMediaClass())) {
                mostCompatibleVideoEntry = videoEntry;
            }
        } else if (!videoEntries.isEmpty()) {
            List<MediaEntry> candidateVideoEntries = new ArrayList<>();
            List<Integer> rankings = new ArrayList<>();
            for (MediaEntry videoEntry : videoEntries) {
                MediaItem.MediaType mediaClass = videoEntry.getMediaClass();
                if (mediaClass.equals(MediaItem.MediaType.VIDEO) || mediaClass.equals(MediaItem.MediaType.AUDIO)) {

                    //Set rank to 'other' by default
                    int rank = RANK_OTHER;

                    String mime = videoEntry.getMimeType();

                    // A null or empty MIME type keeps rank 0, and the entry still remains a
                    // candidate.
                    if (mime != null && mime.length() > 0) {
                        if (MIME_MPEGURL.equals(mime)) {
                            rank = RANK_MPEGURL;
                        } else if (MIME_WEBM.equals(mime)) {
                            rank = RANK_WEBM_ICECREAM;
                        } else if (MIME_3GP.equals(mime)) {
                            rank = RANK_3GP;
                        } else if (MIME_MP4.equals(mime)) {
                            rank = RANK_MP4;
                        } else if (mime.startsWith("video")) {
                            //Back-up. Video type other than listed is possible. Below 3gp/mp4
                            rank = RANK_OTHER_VIDEOMIME;
                        }
                    }

                    // `candidateVideoEntries` and `rankings` are filled in step, so index i in one
                    // matches index i in the other.
                    candidateVideoEntries.add(videoEntry);
                    rankings.add(Integer.valueOf(rank));
                }
            }

            if (!candidateVideoEntries.isEmpty()) {
                // Starting max at -1, below the lowest rank of 0, ensures the first candidate is
                // always taken initially. Example: ranks [4, 5, 5] give j = 1, because the strict
                // `>` keeps the earlier of two equal ranks.
                int j = -1;
                int max = -1;
                // first entry with the highest rank wins
                for (int i = 0; i < rankings.size(); i++) {
                    if (rankings.get(i) > max) {
                        max = rankings.get(i);
                        j = i;
                    }
                }
                //j will always be >= 0 here since rankings is not 'empty'
                mostCompatibleVideoEntry = candidateVideoEntries.get(j);
            }
        }
        return mostCompatibleVideoEntry;
    }
}
