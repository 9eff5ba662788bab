/*
 * Collects YouTube API results into one list and draws them as list rows. The two addFeeds
 * overloads map search results and video-list results into the same YouTubeVideo shape and append
 * them, so each later page extends the list. Only the video-list form reads contentDetails, so
 * only it can carry a duration. clear empties the list without notifying, so a call to addFeeds or
 * updateDisplay must follow to refresh the view. getView shows whatever Drawable a video's
 * mThumbBitmap holds at draw time, and updateDisplay redraws the rows without changing the list.
 */
package com.zaldeno.movielist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bolero.youtube.YouTubeVideo;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.zaldeno.movieview.R;

import java.util.LinkedList;

/**
 * The rows of the YouTube list: the videos of every page received so far, in order. Rows show the
 * thumbnail, title, channel, time since publishing and, for chart videos, the duration.
 */
public class YouTubeVideoAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * getFeed hands out this live list, not a copy, so any change a caller makes shows in the rows
     * after the next notify; get(position) walks the linked list.
     */
    private final LinkedList<YouTubeVideo> mFeed = new LinkedList<YouTubeVideo>();

    public YouTubeVideoAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void addFeeds(SearchListResponse feed) {
        if (feed.getItems() != null) {
            for (SearchResult result : feed.getItems()) {
                YouTubeVideo video = new YouTubeVideo();
                // Search results carry no content details, so duration stays null and the duration
                // text is left blank.
                video.id = result.getId().getVideoId();
                video.title = result.getSnippet().getTitle();
                video.channelId = result.getSnippet().getChannelId();
                video.channelTitle = result.getSnippet().getChannelTitle();
                video.publishedAt = result.getSnippet().getPublishedAt();
                video.thumbnails = result.getSnippet().getThumbnails();
                mFeed.add(video);
            }
        }
        notifyDataSetChanged();
    }

    public void addFeeds(VideoListResponse feed) {
        if (feed.getItems() != null) {
            for (Video item : feed.getItems()) {
                YouTubeVideo video = new YouTubeVideo();
                video.id = item.getId();
                video.title = item.getSnippet().getTitle();
                video.channelId = item.getSnippet().getChannelId();
                video.channelTitle = item.getSnippet().getChannelTitle();
                video.publishedAt = item.getSnippet().getPublishedAt();
                video.thumbnails = item.getSnippet().getThumbnails();
                // contentDetails is null when the request did not ask for it, and duration then
                // stays null.
                if (item.getContentDetails() != null) {
                    video.duration = item.getContentDetails().getDuration();
                }
                mFeed.add(video);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        // No notifyDataSetChanged here, so the view keeps the old rows until the next addFeeds or
        // updateDisplay.
        mFeed.clear();
    }

    public void updateDisplay() {
        notifyDataSetChanged();
    }

    public LinkedList<YouTubeVideo> getFeed() {
        return mFeed;
    }

    @Override
    public int getCount() {
        return mFeed.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeed.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes after clear and is not stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A reused row is refilled in every field below, including a null thumbnail, so a recycled
        // view keeps no stale image or text.
        if (v == null) {
            v = mInflater.inflate(R.layout.youtube_item, parent, false);
        }
        YouTubeVideo video = mFeed.get(position);
        ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(video.mThumbBitmap);
        ((TextView) v.findViewById(R.id.text)).setText(video.title);
        ((TextView) v.findViewById(R.id.desc)).setText(video.channelTitle);
        ((TextView) v.findViewById(R.id.desc_date)).setText(Utils.getBeforeTimeString(mContext, video.publishedAt));
        ((TextView) v.findViewById(R.id.desc_duration)).setText(
                video.duration != null ? Utils.makeTimeString(mContext, durationSeconds(video.duration)) : "");
        return v;
    }

    /** Seconds of an ISO 8601 duration such as PT1H2M5S. */
    private static long durationSeconds(String duration) {
        // Digits build up in n and each letter adds n times its unit, then resets n. For example
        // PT1H2M5S: P and T add nothing, 1H adds 3600, 2M adds 120 and 5S adds 5, giving 3725.
        // Letters other than D, H, M and S only reset n.
        long seconds = 0;
        long n = 0;
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                n = n * 10 + (c - '0');
            } else {
                if (c == 'D') seconds += n * 86400;
                else if (c == 'H') seconds += n * 3600;
                else if (c == 'M') seconds += n * 60;
                else if (c == 'S') seconds += n;
                n = 0;
            }
        }
        return seconds;
    }
}
