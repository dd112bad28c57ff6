package com.spread.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.calrirex.listen.BaseApplication;

/**
 * Loads network images through Volley's ImageLoader over the application's request queue and
 * bitmap cache.
 */
public class RequestManager {

	public static ImageLoader.ImageContainer loadImage(String url, ImageLoader.ImageListener listener) {
		ImageLoader imageLoader = new ImageLoader(BaseApplication.getHttpQueue(),
				BaseApplication.getInstance().getBitmapCache());
		// A loader per call has nothing to batch, so its answer is delivered at once.
		imageLoader.setBatchedResponseDelay(0);
		return imageLoader.get(url, listener);
	}

	/** Shows the loaded image in the view, defaultBitmap until it arrives, errorBitmap on failure. */
	public static ImageLoader.ImageListener getImageListenerForImageView(final ImageView view,
			final Bitmap defaultBitmap, final Bitmap errorBitmap) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					view.setImageBitmap(response.getBitmap());
				} else {
					view.setImageBitmap(defaultBitmap);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				view.setImageBitmap(errorBitmap);
			}
		};
	}
}
