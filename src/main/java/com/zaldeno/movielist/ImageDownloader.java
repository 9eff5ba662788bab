package com.zaldeno.movielist;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Loads a video's thumbnail into an ImageView off the UI thread. The view is tagged with the path
 * it is for, so a row recycled for another path while loading keeps the newer thumbnail.
 */
public class ImageDownloader {

	public void download(Context context, String videoPath, ImageView imageView) {
		// Tagged first, so a task still loading the row's old path sees the change and drops its
		// bitmap.
		imageView.setTag(videoPath);
		// Clears the old thumbnail so a reused row shows none while loading.
		imageView.setImageDrawable(null);
		new ThumbnailTask(imageView, videoPath).execute();
	}

	private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView mImageView;
		private final String mPath;

		ThumbnailTask(ImageView imageView, String path) {
			mImageView = imageView;
			mPath = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Video.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap, when no frame could be taken, leaves the view empty.
			if (bitmap != null && mPath.equals(mImageView.getTag())) {
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
}
