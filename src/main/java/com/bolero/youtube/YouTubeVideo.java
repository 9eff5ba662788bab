package com.bolero.youtube;

import android.graphics.drawable.Drawable;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.ThumbnailDetails;

/**
 * One row of the YouTube list: a video of a search or videos response. mThumbBitmap stays null
 * until the thumbnail worker has loaded thumbnails.default.
 */
public class YouTubeVideo {
    public String id;
    public String title;
    public String channelId;
    public String channelTitle;
    public DateTime publishedAt;
    /** ISO 8601 duration, only known for videos responses */
    public String duration;
    /**
     * Thumbnail URLs from the response; the worker loads the default one into mThumbBitmap.
     */
    public ThumbnailDetails thumbnails;
    public Drawable mThumbBitmap;
}
