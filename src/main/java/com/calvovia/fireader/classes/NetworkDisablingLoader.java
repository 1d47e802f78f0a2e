/*
 * Gives Glide a fetcher whose loadData always throws an IOException, so a request using this
 * loader can finish only from data already on disk. getId returns the model string, so the lookup
 * uses the same URL string that GlideHelper builds.
 */
package com.calvovia.fireader.classes;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.IOException;
import java.io.InputStream;

public class NetworkDisablingLoader implements StreamModelLoader<String> {
	
    @Override
    public DataFetcher<InputStream> getResourceFetcher(final String model, int width, int height) {
        return new DataFetcher<InputStream>() {
            @Override
            public InputStream loadData(Priority priority) throws Exception {            	
            	throw new IOException("Forced Glide network failure");
            }

            // Nothing is opened, so there is nothing to release or cancel.
            @Override
            public void cleanup() {
            
            }

            @Override
            public String getId() {
                return model;
            }

            @Override
            public void cancel() { 
            	
            }
        };
    }
}
