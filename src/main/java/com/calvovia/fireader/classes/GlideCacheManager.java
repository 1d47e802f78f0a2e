package com.calvovia.fireader.classes;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.signature.StringSignature;
import com.calvovia.fireader.interfaces.CacheManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GlideCacheManager implements CacheManager {

	private Context mContext;
	/**
	 * Inner cache of the regular wrapper, taken by reflection. It is null when setup or resizing
	 * fails, which disables the manager.
	 */
	private DiskLruCache mDiskCache;	
	/**
	 * Last size applied. isActive() needs it to be above zero.
	 */
	private long mCacheSize;	
	private DiskCache mPreservedDiskCacheWrapper;
	private DiskLruCacheFactory mFactory;
	private DiskCache mDiskCacheWrapper;
	
	public GlideCacheManager(Context context, long size) {
		// Keeps the application context so the manager does not hold on to a shorter-lived one.
		mContext = context.getApplicationContext();
		
		mCacheSize = size;		
		
		try {
			// The (File, int) constructor is reached through reflection. The preserved cache lives
			// in a "preserved" subdirectory and is limited to Vars.PRESERVED_CACHE_SIZE.
			Constructor<DiskLruCacheWrapper> decl = DiskLruCacheWrapper.class.getDeclaredConstructor(File.class, int.class);
			decl.setAccessible(true);
			
			mPreservedDiskCacheWrapper = decl.newInstance(new File(context.getExternalCacheDir(), "preserved"), (int) Vars.PRESERVED_CACHE_SIZE);
			
			// The size is cast to int for the factory, so it must fit in an int.
			mFactory = new ExternalCacheDiskCacheFactory(context, "regular", (int)size);
			mDiskCacheWrapper = mFactory.build();
			
			mDiskCache = getDiskCache();
		} catch (Exception e) {
			// Fields assigned before the failing step stay set, but at least one of the three
			// fields that isAvailable() checks stays null.
			Log.e("FiReader", "Failed to initialize GlideCacheManager. Cache will be disabled.", e);			
		}		
	}

	/**
	 * Works only if the factory built a DiskLruCacheWrapper. Otherwise invoke throws, and the
	 * constructor's catch disables the cache.
	 */
	private DiskLruCache getDiskCache() throws Exception {
		Method method = DiskLruCacheWrapper.class.getDeclaredMethod("getDiskCache");
		method.setAccessible(true);
		
		return (DiskLruCache) method.invoke(mDiskCacheWrapper);
	}

	private Key generateKey(String name) {
		return new StringSignature("http://" + name);
	}	
	
	public void clear() {
		Glide.get(mContext).clearDiskCache();
		// Clearing deletes the DiskLruCache held here and the wrapper opens a new one, so it is
		// taken again; otherwise getCurrentSize() keeps reporting the old size.
		try {
			mDiskCache = getDiskCache();
		} catch (Exception e) {
			Log.e("FiReader", "Failed to take the disk cache again after clearing.", e);
		}
	}

	public long getCurrentSize() {
		// Reports 0 when the inner cache could not be obtained.
		return mDiskCache != null ? mDiskCache.size() : 0;		
	}

	public DiskCache.Factory getFactory() {
		return mFactory;
	}

	public long getSize() {
		return mCacheSize;
	}

	public boolean isActive() {
		// A size of zero keeps the caches but marks them inactive. GlideHelper then picks
		// DiskCacheStrategy.NONE for its requests.
		return isAvailable() && mCacheSize > 0;
	}
	
    public boolean isAvailable() {
        return mDiskCacheWrapper != null && mDiskCache != null && mPreservedDiskCacheWrapper != null;
    }	

	public void setSize(long newSize) {
		// Calls with an unchanged size, or made while the cache is unavailable, change nothing.
		if (mCacheSize == newSize || !isAvailable()) return;
		try {
			// Both the wrapper's maxSize field and the inner cache are updated, so the limit holds
			// for new and existing entries. For example, setSize(0) from 100 MB makes isActive()
			// false.
			Field f = DiskLruCacheWrapper.class.getDeclaredField("maxSize");
			f.setAccessible(true);
			f.setInt(mDiskCacheWrapper, (int) newSize);
			mDiskCache.setMaxSize(newSize);
			mCacheSize = newSize;
		} catch (Exception e) {
			Log.e("FiReader", "Failed to set cache size to DiskLruCacheWrapper. Cache will be disabled.", e);
			// Nulling these makes isAvailable() false, so has, get and put then stop working for
			// the preserved cache too.
			mDiskCacheWrapper = null;
			mDiskCache = null;
		}		
	}

	@Override
	public boolean has(String key, boolean preserved) {
		if(!isAvailable()) return false;
		boolean result = false;
		Key k = generateKey(key);
		File file = !preserved ? mDiskCacheWrapper.get(k) : mPreservedDiskCacheWrapper.get(k);
		// The lookup returns null on a miss, and the exists check also covers a file removed after
		// lookup.
		if (file != null && file.exists()) {
			result = true;
		}
		return result;
	}

	@Override
	public byte[] get(String key, boolean preserved) {
		if(!isAvailable()) return null;
		Key k = generateKey(key);
		File file = !preserved ? mDiskCacheWrapper.get(k) : mPreservedDiskCacheWrapper.get(k);
		byte[] result = null;		
        
        if (file != null && file.exists()) {
        	// try-with-resources closes the stream even if reading fails. In that case the method
        	// returns null, as on a miss.
        	try (FileInputStream inputStream = new FileInputStream(file)) {
				result = Utils.readBytes(inputStream);
			} catch (IOException e) {
				Log.w("FiReader", "Unable to get bytes from cached file", e);
				e.printStackTrace();
			}
        }		
        return result;
	}

	@Override
	public void put(String key, byte[] data, boolean preserved) {
		if(!isAvailable()) return;
		Key k = generateKey(key);
		// The wrapper calls the writer with the file to fill for this key.
		ByteArrayWriter writer = new ByteArrayWriter(data);
		if(!preserved) {
			mDiskCacheWrapper.put(k, writer);
		} else {
			mPreservedDiskCacheWrapper.put(k, writer);			
		}
	}
	
	/**
	 * Writes a fixed byte array into the file the disk cache provides. Returning false tells the
	 * cache that the write did not succeed.
	 */
	class ByteArrayWriter implements DiskCache.Writer {

        private byte[] mBytesToWrite;
		
        public ByteArrayWriter(byte[] data) {
                mBytesToWrite = data;
        }

        @Override
        public boolean write(File file) {
                boolean success = false;
                OutputStream os = null;
                
                try {
                        os = new BufferedOutputStream(new FileOutputStream(file));
                        os.write(mBytesToWrite);
                        success = true;
                } catch (final FileNotFoundException e) {
                	Log.e("FiReader", "Failed to find file to write to disk cache", e);
                } catch (final IOException e) {
                	Log.e("FiReader", "Failed to write bytes to file", e);
                } finally {
                        // Closing in finally releases the file even after a failed write.
                        if (os != null) {
                                try {
                                        os.close();
                                } catch (IOException e) {
                                        // Do nothing.
                                }
                        }                       
                }               
                return success;
        }
	} 

}
