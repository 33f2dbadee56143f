/*
 * Controller for the application/x-tropo+json type that builds a TropoView from the loaded
 * resources. If asyncStates is set it downloads extra resources first; otherwise it renders right
 * away. When every task has finished, successes and failures alike, it attaches the swipe layout,
 * sets the ring color and renders. Pull-to-refresh refreshes only the TropoCol stored as the
 * layout's tag. handleAction re-renders subviews, invalidates caches or runs JavaScript in a named
 * element.
 */
package com.ralnotor.troposphere.core.controllers;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.tropo.TropoCol;
import com.ralnotor.troposphere.views.tropo.TropoView;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-tropo+json")
public class TropoController extends PullToRefreshController<TropoView> implements SwipeRefreshLayout.OnRefreshListener{
	public TropoController(NavigationManager manager) {
		super(manager);
		// Replaces the inherited "subviews." prefix with an empty one.
		pathPrefix = "";
	}
	
	@Override
	protected void createView() {
		view = new TropoView(this);
		view.parse(mResources);
	}

	public JSONObject getAdMetadata() {
		return metadata == null ? null : metadata.optJSONObject("ad");
	}

	@Override
	public void requestFailed(CacheResponse response) {
		// A failure counts as a finished task, so the completion check below still fires when some
		// downloads fail.
		finishedTasksCount++;
		ArrayList<String> associatedViewNames = urlToFriendlyNames.get(response.getURL());
		// The response URL is rewritten to baseUrl after its view names are looked up and before
		// it is handed to setError.
		response.setUrl(baseUrl);
		if(associatedViewNames != null){
			for(String viewName : associatedViewNames ) {
				view.setError(viewName, response);
			}
		}
		if(finishedTasksCount == totalTasksCount)
			resourcesDownloaded();
	}

	@Override
	protected void handleResources() {
		refreshResources();
	}

	@Override
	public void refreshResources() {
		// Null asyncStates means no extra resources are pending, so the view takes its inline
		// content and is rendered directly.
		if(asyncStates != null) {
			downloadAdditionalResources();
		} else {
			view.onDataDownloaded();
			view.render();
		}
	}
	
	@Override
	protected boolean isViewCacheEnabled() {
		return mResources.optBoolean("enable_view_caching");
	}

	@Override
	protected void destroyCachedView(TropoView view) {
		destroyView(view);
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		
		// The layout can be absent; only then are color setup and the refresh listener skipped.
		if(view.getSwipeRefreshLayout() != null){
			embededPullToRefreshView(view.getSwipeRefreshLayout());
			view.getSwipeRefreshLayout().setOnRefreshListener(this);
		}
		
		view.onDataDownloaded();
		view.render();
	}
	
	@Override
	public void onRefresh() {
		refreshStartTime = System.currentTimeMillis();
		// Unlike the base onRefresh, this leaves asyncStates untouched and does not queue the main
		// URL.
		view.getSwipeRefreshLayout().setRefreshing(true);
		
		if( Utils.isInternetAvailable() ){
			refreshing = true;
			((TropoCol)view.getSwipeRefreshLayout().getTag()).refresh();
		} else {
			new NoInternetTask().execute(view.getSwipeRefreshLayout());
		}
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		if(view != null) {
			view.saveState();
			// The cached view survives cancellation for reuse; only a non-cached view is destroyed
			// along with its resources.
			if(view != cachedView) {
				destroyView(view);
				mResources = null;
			}
			view = null;
		}
	}
	
	@Override
	public void handleAction(String action, JSONObject params, Object sender, 
			NavigationManager.ActionRequestListener listener) {
		switch(action){
		case "refresh_subviews":
			if (view == null) return;
			JSONArray names = params.optJSONArray("names");
			// A missing or empty "names" array re-renders the whole view instead of individual
			// subviews.
			if(names == null || names.isEmpty()){
				view.render();
			} else {
	            for (Object obj : names) {
	                String name = (String) obj;
	                view.renderSubview(name);
	            }
			 
			 }
			break;
		case "invalidate_cache":
				invalidateViewCaches();
			break;
		default:
			if(action.endsWith("/call_js")) {
				if (view == null) return;
				// The id is the text before the first slash: "map/call_js" gives "map", and
				// "a/b/call_js" gives "a".
				String id = action.substring(0, action.indexOf('/'));
				String javascript = params.optString("js");
				view.loadJavascript(id, javascript);
			}
		}
	}
}
