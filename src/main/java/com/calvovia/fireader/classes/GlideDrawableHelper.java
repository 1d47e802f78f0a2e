/*
 * Starts and stops animation on Glide drawables, acting only on animated ones.
 */
package com.calvovia.fireader.classes;

import android.util.Log;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.lang.reflect.Field;

public class GlideDrawableHelper {
	
	public static void startAnimation(GlideDrawable gd){
		if(gd.isAnimated())
			gd.start();
    }
    
    /**
     * For a GIF, after stopping, the decoder's frame pointer is set by reflection to the last
     * frame. Its next advance then wraps to frame 0: with 10 frames the pointer becomes 9 and
     * (9+1)%10 is 0.
     */
    public static void stopAnimation(GlideDrawable gd){
    	if(gd.isAnimated()) {
			gd.stop();
    		if(gd instanceof GifDrawable) {
    			GifDecoder decoder = ((GifDrawable)gd).getDecoder();
    			// Skipped for zero frames, where count minus one would be -1.
    			if(decoder.getFrameCount() > 0){
    				try {
    					Field field = GifDecoder.class.getDeclaredField("framePointer");
	    				field.setAccessible(true);	
	    				field.setInt(decoder, decoder.getFrameCount() - 1);	
    				} catch (Exception e) {
    					Log.e("FiReader", "Can't reset GifDrawable.", e);
    				}    				
    			}
    		}    		
    	}    	
    }
}
