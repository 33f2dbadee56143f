/*
 * Adds pull-to-refresh to a controller and makes refresh downloads conditional on what the server
 * last returned. onRefresh starts the spinner, resets the base class's download state and queues
 * the main URL. With no connection and no offline permission, it runs NoInternetTask, which shows
 * a message. Otherwise it sets the refreshing flag and calls the subclass's refreshResources.
 * resourceDownloaded records each URL's ETag and Last-Modified headers, and createRequest sends
 * them back while the flag is set. handleJump clears the flag.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

public abstract class PullToRefreshController<T extends View> extends BaseController<T>{
	protected String mainUrl;
	protected long refreshStartTime;
	protected int minRefreshTime;
	protected String noInternetText;
	protected boolean refreshing;
	protected final HashMap<String, String> urlToEtag = new HashMap<String, String>();
	protected final HashMap<String, String> urlToLastModifiedDate = new HashMap<String, String>();
	protected String pathPrefix = "subviews.";
	
	public PullToRefreshController(NavigationManager manager) {
		super(manager);
	}

	public synchronized void onRefresh(final SwipeRefreshLayout view) {
		onRefresh(view, false);
	}
	
	/**
	 * allowOffline lets refreshResources run even when Utils reports no connection, for example to
	 * redraw from cached data.
	 */
	public synchronized void onRefresh(final SwipeRefreshLayout view, final boolean allowOffline) {
		refreshStartTime = System.currentTimeMillis();
		view.setRefreshing(true);
		//need to clear all state flags so that we're downloading new data
		urlToFriendlyNames = null;
		asyncStates = null;

		// The main URL is queued before the connectivity check, so it is registered even when the
		// offline branch is taken.
		if(mainUrl != null){
			addAsynchronousRequest(mainUrl, "main", null);
		}
		
		if(!Utils.isInternetAvailable() && !allowOffline)
		{
			new NoInternetTask().execute(view);
		} else {
			refreshing = true;
			refreshResources();
		}
	}
	
	@Override
	protected void onUseCachedView() {
		//always load the newest main resource
		mainUrl = baseUrl;
	}

	
	/**
	 * Keeps the spinner visible for at least minRefreshTime milliseconds. With minRefreshTime 1000
	 * and a refresh that took 300 ms, hiding is posted 700 ms later on the activity handler; with
	 * 1200 ms elapsed it hides at once.
	 */
	public void completeRefresh(final SwipeRefreshLayout view) {
		long timeElapsed = System.currentTimeMillis() - refreshStartTime;
		if(timeElapsed < minRefreshTime) {
			TroposphereActivity.handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					view.setRefreshing(false);
				}
				
			}, minRefreshTime - timeElapsed);
		} else {
			view.setRefreshing(false);
		}
	}
	
	class NoInternetTask extends AsyncTask<SwipeRefreshLayout, Void, SwipeRefreshLayout> {
		@Override
		protected SwipeRefreshLayout doInBackground(SwipeRefreshLayout... params) {
			//need to wait so that the refresh animation can be seen
			try {
				// The fixed delay runs off the UI thread, and onPostExecute then hides the spinner
				// on the UI thread.
				Thread.sleep(5000);
			} catch (InterruptedException e) { 
				//go ahead and hide the refresh despite the exception
			}
			
			return params[0];
		}
		
		protected void onPostExecute(SwipeRefreshLayout view) {
			view.setRefreshing(false);
			manager.getLayoutManager().showHudMessage(null, noInternetText);
		}
	}

	public void embededPullToRefreshView(SwipeRefreshLayout refreshLayout) {
		String color = Config.opt(getAddress("android_ring_color"), null);
		if(color != null )
			refreshLayout.setColorSchemeColors(Utils.string2color(color));
	}

	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
		// The headers are kept per exact URL string, so only a later request for the same URL
		// reuses them.
		urlToEtag.put(response.getURL(), response.getHeader("etag"));
		urlToLastModifiedDate.put(response.getURL(), response.getHeader("last-modified"));
		super.resourceDownloaded(response);
	}

	@Override
	protected CacheRequest createRequest(String url, HashMap<String, Object> postData) {
		CacheRequest request = super.createRequest(url, postData);
		
		// Conditional headers are only added during a refresh, so the first load always asks for a
		// full response.
		if(refreshing){
			String etag = urlToEtag.get(url);
			if(etag != null)
				request.addRequestHeader("If-None-Match", etag);
			
			String lastModified = urlToLastModifiedDate.get(url);
			if(lastModified != null)
				request.addRequestHeader("If-Modified-Since", lastModified);
		
			request.addRequestHeader("Cache-Control", "max-age=30");
			// Allowing 304 lets an unchanged resource come back as Not Modified rather than being
			// treated as a failure.
			request.setAllow304(true);
		}
		return request;
	}
	
	public abstract void refreshResources();
	
	@Override
	public boolean handleJump(CacheResponse response) {
		// A jump leaves refresh mode, so requests made after the jump are plain again.
		if(super.handleJump(response)) {
			refreshing = false;
			return true;
		}
		
		return false;
	}
}
