/*
 * Wraps Glide requests that load article images as drawables, bitmaps or raw bytes, and reports
 * each outcome through small listener interfaces. Every request uses the application context and
 * switches disk caching between SOURCE and NONE, depending on whether RuntimeVars.CACHE_MANAGER is
 * active. Drawable loads and preloads are capped at RuntimeVars.MAX_TEXTURE_SIZE and pass through
 * FitCenterNoUpscale, which only ever shrinks. Byte loads can be limited to the disk cache by
 * swapping in NetworkDisablingLoader.
 */
package com.calvovia.fireader.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class GlideHelper {
	
	/**
	 * The callbacks below pass a non-null result to onLoadOk and route null results and errors to
	 * onLoadFailed.
	 */
	public interface ImageLoaderListener {		
		void onLoadOk(Drawable dr);
		void onLoadFailed(); 
	}
	
	public interface ImageBitmapLoaderListener {		
		void onLoadOk(Bitmap bm);
		void onLoadFailed(); 
	}	
	
	public interface ImageBytesLoaderListener {		
		void onLoadOk(byte[] data);
		void onLoadFailed(); 
	}
	
	/**
	 * Scales a bitmap down to fit inside the target size while keeping its aspect ratio, and never
	 * enlarges it.
	 */
	private static class FitCenterNoUpscale extends BitmapTransformation {

		public FitCenterNoUpscale(Context context) {
			super(context);
		}

		public FitCenterNoUpscale(BitmapPool bitmapPool) {
			super(bitmapPool);
		}

		@Override
		public String getId() {
			return "FitCenterNoUpscale.com.calvovia.fireader.load.resource.bitmap";
		}

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
				int outWidth, int outHeight) {

			Bitmap result = toTransform;
			
			// Example: 4000x2000 into 2048x2048 gives a scale of min(0.512, 1.024) = 0.512, which
			// produces 2048x1024. A bitmap already inside the bounds is returned as it is.
			if (toTransform.getWidth() > outWidth
					|| toTransform.getHeight() > outHeight) {				
				
				float scale = Math.min((float) outWidth
						/ toTransform.getWidth(), (float) outHeight
						/ toTransform.getHeight());
				int scaledWidth = (int) (toTransform.getWidth() * scale);
				int scaledHeight = (int) (toTransform.getHeight() * scale);

				if (toTransform.getWidth() > scaledWidth
						|| toTransform.getHeight() > scaledHeight) {

					// Some bitmaps report no config, and ARGB_8888 is used for those.
					Bitmap.Config outConfig = toTransform.getConfig() != null ? toTransform.getConfig()
							: Bitmap.Config.ARGB_8888;					
					// A pooled bitmap of the right size is reused, and a new one is created only
					// if the pool has none.
					Bitmap resized = pool.get(scaledWidth, scaledHeight, outConfig);
					if (resized == null) {
						resized = Bitmap.createBitmap(scaledWidth, scaledHeight,
								outConfig);
					}
					// Copies the source's alpha setting so that transparency is kept.
					TransformationUtils.setAlpha(toTransform, resized);
					Canvas canvas = new Canvas(resized);
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					// Dithering and bitmap filtering smooth the downscaled drawing.
					canvas.drawBitmap(toTransform, matrix, new Paint(
							Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
					
					result = resized;
				}
			}
			
			return result;
		}

	}
	
	public static void loadImage(Context context, final String url, Priority priority, final ImageLoaderListener listener) {
		// SOURCE keeps the downloaded original on disk, while NONE stores nothing. A cache size of
		// zero therefore turns off disk caching for these images.
		Glide.with(context.getApplicationContext())
				.load(url)
				.priority(priority)
				.override(RuntimeVars.MAX_TEXTURE_SIZE, RuntimeVars.MAX_TEXTURE_SIZE)
				.transform(new FitCenterNoUpscale(context.getApplicationContext()))
				.diskCacheStrategy(RuntimeVars.CACHE_MANAGER.isActive() ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
				.into(new SimpleTarget<GlideDrawable>(){
					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						super.onLoadFailed(e, errorDrawable);
						Log.e("FiReader", String.format("Exception occurred while loading image %s", url), e);
						if(listener !=null)
							listener.onLoadFailed();
					}
					@Override
			        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
						// Animated drawables are handed over stopped, so playback begins only when
						// the caller starts it.
						if(resource !=null){
							if(resource.isAnimated())
								resource.stop();
							if(listener != null)
								listener.onLoadOk(resource);							
						} else {
							if(listener != null)
								listener.onLoadFailed();
						}
					}						
				});
	}
	
	/**
	 * When cache is true, the image is looked up only on disk, and a miss ends in onLoadFailed.
	 */
	public static void loadImageBytes(Context context, final ArticleImage image, final boolean cache, final ImageBytesLoaderListener listener) {	
		
		String url = "http://" + image.name;
		boolean isGif = image.isAnimated;		
		
		RequestManager r = Glide.with(context.getApplicationContext());
		
		/*
		 * If we just want to load cache, then disable network loading.
		 */
		// With this loader every fetch fails, so the request can only be served from the disk
		// cache. A failure there just means a miss, which is why it is logged as a warning.
		DrawableTypeRequest<String> request = cache ? r.using(new NetworkDisablingLoader()).load(url) : r.load(url);
		
		/*
		 * Animated images are loaded as GIF, the rest as bitmaps.
		 */
		if(!isGif){
			// asBitmap().toBytes() decodes the image and then encodes it again. The bytes handed
			// back are therefore not the downloaded file, and skipping the memory cache keeps
			// those bytes out of it.
			request
			.asBitmap()
			.toBytes()
			.priority(Priority.IMMEDIATE)
			.diskCacheStrategy(RuntimeVars.CACHE_MANAGER.isActive() ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
			.skipMemoryCache(true)
			.into(new SimpleTarget<byte[]>(){
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);
					if(!cache){
						Log.e("FiReader", String.format("Exception occurred while loading image %s", image.name), e);
					}  else {
						Log.w("FiReader", String.format("Exception occurred while getting image %s from cache", image.name), e);
					}
					if(listener !=null)
						listener.onLoadFailed();
				}
				@Override
		        public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
					// With a null listener, the result is dropped.
					if(listener != null){
						if(resource != null){					
							listener.onLoadOk(resource);
						} else {
							listener.onLoadFailed();
						}
					}
				}					
			});			
		} else {
			// asGif().toBytes() returns the GIF data, so all animation frames are kept.
			request			
			.asGif()
			.toBytes()
			.priority(Priority.IMMEDIATE)
			.diskCacheStrategy(RuntimeVars.CACHE_MANAGER.isActive() ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
			.skipMemoryCache(true)
			.into(new SimpleTarget<byte[]>(){
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);
					if(!cache){
						Log.e("FiReader", String.format("Exception occurred while loading image %s", image.name), e);
					} else {
						Log.w("FiReader", String.format("Exception occurred while getting image %s from cache", image.name), e);
					}
					if(listener !=null)
						listener.onLoadFailed();
				}
				@Override
		        public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
					if(listener != null){
						if(resource != null){					
							listener.onLoadOk(resource);
						} else {
							listener.onLoadFailed();
						}
					}
				}					
			});
		}
	}
	
	/**
	 * Without override or transform, the bitmap comes at the size SimpleTarget asks for and is not
	 * capped at MAX_TEXTURE_SIZE.
	 */
	public static void loadImageBitmap(Context context, final ArticleImage image, final ImageBitmapLoaderListener listener) {		
		String url = "http://" + image.name;
		
		Glide.with(context.getApplicationContext())
			.load(url)
			.asBitmap()
			.priority(Priority.IMMEDIATE)
			.diskCacheStrategy(RuntimeVars.CACHE_MANAGER.isActive() ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
			.into(new SimpleTarget<Bitmap>(){
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					super.onLoadFailed(e, errorDrawable);
					Log.e("FiReader", String.format("Exception occurred while loading image %s", image.name), e);
					if(listener !=null)
						listener.onLoadFailed();
				}
				@Override
		        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
					if(listener != null){
						if(resource != null){					
							listener.onLoadOk(resource);
						} else {
							listener.onLoadFailed();
						}
					}
				}					
			});							
	}
	
	/**
	 * Uses the same cap and transform as loadImage. Since the memory cache is skipped, the only
	 * gain is the source copy kept on disk while the cache is active.
	 */
	public static void preloadImage(Context context, String url) {
		Glide.with(context.getApplicationContext())
				.load(url)
				.priority(Priority.LOW)
				.override(RuntimeVars.MAX_TEXTURE_SIZE, RuntimeVars.MAX_TEXTURE_SIZE)
				.transform(new FitCenterNoUpscale(context.getApplicationContext()))
				.diskCacheStrategy(RuntimeVars.CACHE_MANAGER.isActive() ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.preload();
	}
}
