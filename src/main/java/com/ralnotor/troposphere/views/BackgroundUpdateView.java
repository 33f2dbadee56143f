/*
 * Shows the state of a background update as a strip with a title, a subtitle and a progress bar,
 * driven by NotificationCenter events. Each handler (onCheck, onDownload, onProcess, onChecked,
 * onError, onDisplayMessage) sets an UpdateState, keeps any payload in extra or lastMessage, and
 * calls refresh. refresh posts this view's run onto TroposphereActivity.handler, where run writes
 * the texts for that state and updateVisibility shows or hides the three widgets. A RefreshTask
 * reposts itself every minute so the idle "time since last update" text stays current until cancel
 * is called. A rich-text message is kept in a private preferences file across restarts, and while
 * it is shown the check-end, download, process and error events are ignored.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.utils.html.LinkMovementMethod;

import org.jsonmap.JSONObject;

/**
 *
 * Background update layout
 *
 */
public class BackgroundUpdateView extends LinearLayout implements Runnable 
{
	/**
	 * Picks what run draws; it is set by the constructor, the notification handlers and setIddle.
	 */
	private UpdateState currentUpdateState = UpdateState.IDDLE;
	
	private final String checkingForUpdatesLabel;
	private final String downloadInProgressLabel;
	private final String processingInProgressLabel; 
	private final String minuteLabel;
	private final String hourLabel;
	private final String dayLabel;
	private final String noInternetError;
	private final String connectForUpdates;
	private final String updateError;
	
	private final String contactSupport;
	
	/**
	 * These two labels are not final because onChecked swaps them between the "up to date / last
	 * checked" pair and the "update complete / ago" pair.
	 */
	private String idleStatusLabel;
	private String idleDetailsLabel;
		
	private final Font linksFont;
	private final ProgressBar progressBar;
	private final TextView title;
	private final TextView subtitle;
	
	/**
	 * Errors seen while the internet is available leave the strip blank until silentErrorCount
	 * goes above this limit.
	 */
	private final int silentErrorLimit;
	
	private String lastMessage;
	
	private int silentErrorCount;
	/**
	 * Captured in onError; it decides whether run shows the no-internet message or the counted
	 * update error.
	 */
	private boolean isInternetDuringCheck;
	/**
	 * Payload of the latest download or process message, read by refreshDownload and
	 * refreshProcessing.
	 */
	private JSONObject extra;
	/**
	 * Used when a non-retry link in the subtitle is tapped, so setManager must be called before
	 * such a tap.
	 */
	private NavigationManager manager;
	
	/**
	 * Only stops RefreshTask from reposting; refresh calls from the notification handlers still
	 * run.
	 */
	private boolean cancelled;
	
	public BackgroundUpdateView(Context context) 
	{
		this(context, null);
	}
	
	public BackgroundUpdateView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		final BackgroundUpdateView view = this;
		
		inflate(context, R.layout.background_update, this);
		
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		progressBar = (ProgressBar) findViewById(R.id.background_update_progress);
		
		// background color
		setBackgroundColor(Config.getColor("basement_menu.background_color"));
		
		// A link whose fragment starts with "UpdateRetry" resets the error count and restarts the
		// update; any other link switches the menu to login and hands the URL to the manager.
		subtitle.setMovementMethod(new LinkMovementMethod(url -> {
			String fragment = Utils.getFragment(url);
			if(fragment != null && fragment.startsWith("UpdateRetry")) {		
				view.silentErrorCount = 0;
				NotificationCenter.postNotification("background_update.begin");
			} else {
				NotificationCenter.postNotification("basement_menu.select_login");
				view.manager.handleUrl(url);
			}
		}));

		// Config.opt returns null when a font key is missing, and that null is passed straight
		// into Font.
		JSONObject json;
		json = Config.opt("basement_menu.background_update.update_status_label.font", null);
		(new Font(json, false)).setFont(title);
		json = Config.opt("basement_menu.background_update.update_status_details_label.font", null);
		(new Font(json, false)).setFont(subtitle);
		json = Config.opt("basement_menu.background_update.update_status_details_link.font", null);
		linksFont = new Font(json, false);
		
		final int progressColor = Config.getColor("basement_menu.background_update.progress_bar.progress_color");
		final int trackColor = Config.getColor("basement_menu.background_update.progress_bar.track_color");
		
		// rounded corner progress bar
		final int roundCorners = Utils.dp2px(5);
		// Eight values give an x and a y radius for each of the four corners, so every corner is
		// rounded by 5 dp.
		final float[] outerRadii = new float[]{roundCorners, roundCorners,
												roundCorners, roundCorners,
												roundCorners, roundCorners,
												roundCorners, roundCorners};
		 
		RoundRectShape progressRect = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable progressShape = new ShapeDrawable(progressRect);
		progressShape.getPaint().setColor(progressColor);
		// The ProgressBar sets this layer's level, so the clip reveals the rounded bar from the
		// left in proportion to progress.
		ClipDrawable progress = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		
		ShapeDrawable trackShape = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
		trackShape.getPaint().setColor(trackColor);
		
		LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] {trackShape, progress, progress});
		// These ids are how ProgressBar finds the track and the progress layers inside the
		// LayerDrawable.
		progressDrawable.setId(0, android.R.id.background);
		progressDrawable.setId(1, android.R.id.secondaryProgress);
		progressDrawable.setId(2, android.R.id.progress);
		
		progressBar.setProgressDrawable(progressDrawable);
		
		checkingForUpdatesLabel = Config.getString("basement_menu.lang.label.checking_for_update");
		downloadInProgressLabel = Config.getString("basement_menu.lang.label.downloading_update");
		processingInProgressLabel = Config.getString("basement_menu.lang.label.processing_update");
		minuteLabel = Config.getString("basement_menu.lang.label.minute");
		hourLabel = Config.getString("basement_menu.lang.label.hour");
		dayLabel = Config.getString("basement_menu.lang.label.day");
		noInternetError = Config.getString("basement_menu.lang.label.no_internet_connection");
		connectForUpdates = Config.getString("basement_menu.lang.label.connect_for_updates");
		updateError = Config.getString("basement_menu.lang.label.update_error");
		contactSupport = Config.getString("lang.contact_support");
		
		// Initial values
		idleStatusLabel = Config.getString("basement_menu.lang.label.up_to_date");
		idleDetailsLabel = Config.getString("basement_menu.lang.label.last_checked");
		
		silentErrorLimit = Config.getInt("basement_menu.background_update.silent_error_limit");
		
		// Observers are bound by method name, so these handlers must keep their public names. If a
		// lookup throws NoSuchMethodException, the remaining registrations after it are skipped.
		try {
			NotificationCenter.addObserver(this, "background_update.check_end", "onChecked", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "background_update.download", "onDownload", NotificationCenter.SUPPORTED_PARAM_TYPES);
			NotificationCenter.addObserver(this, "background_update.process", "onProcess", NotificationCenter.SUPPORTED_PARAM_TYPES);
			NotificationCenter.addObserver(this, "background_update.check", "onCheck", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "background_update.error", "onError", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "haymarket.login", "onLogin", NotificationCenter.EMPTY_PARAM);
			NotificationCenter.addObserver(this, "basement_menu.display_message", "onDisplayMessage");
		} catch (NoSuchMethodException e) {
		}
		
		// A message saved by onDisplayMessage is restored, so the view starts in DISPLAY_MESSAGE
		// instead of idle.
		lastMessage = prefs().getString(RICH_TEXT_KEY, null);
		if(lastMessage != null) {
			currentUpdateState = UpdateState.DISPLAY_MESSAGE;
		}
		
		// Starts the once-a-minute refresh cycle.
		post(new RefreshTask());
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Claims every touch that reaches the layout, so taps on the strip do not fall through to
		// views behind it.
		return true;
	}
	
	public void onLogin() 
	{
	}
		
	/**
	 * Reposts itself with postDelayed every 60 s. The cancelled check comes first so that cancel
	 * ends the loop.
	 */
	private class RefreshTask implements Runnable
	{
		@Override
		public void run() 
		{
			if (cancelled)
				return;
			refresh();
			postDelayed(this, 60 * 1000);
		}
	}
	
	@Override
	public void run() 
	{
		// Runs on TroposphereActivity.handler via refresh. Each branch sets only the texts;
		// visibility is settled afterwards for every state.
		switch(currentUpdateState)
		{
		case IDDLE:
			refreshIddleStatus();
			break;
		case CHECKING:
			title.setText(checkingForUpdatesLabel);
			break;
		case DOWNLOADING:
			refreshDownload();
			break;
		case PROCESSING:
			refreshProcessing();
			break;
		case ERROR:
			// For example, with a limit of 3, the first three errors while online show a blank
			// strip and the fourth shows the update error. Any error while offline shows the
			// no-internet text at once.
			if(!isInternetDuringCheck) {
				showNoInternetError();
			} else if(silentErrorCount > silentErrorLimit) {
				showUpdateError();
			} else {
				hideError();
			}
			break;
		case DISPLAY_MESSAGE:
			setSubtitle(lastMessage);
			break;
		}
		updateVisibility();
	}
	
	public void setManager(NavigationManager manager) 
	{
		this.manager = manager;
	}
		
	private void hideError() 
	{
		title.setText("");
		subtitle.setText("");
	}

	private void showUpdateError() 
	{
		title.setText(updateError);
		setSubtitle(contactSupport);
	}

	private void showNoInternetError() 
	{
		title.setText(noInternetError);
		setSubtitle(connectForUpdates);
	}
	
	/**
	 * Parses the HTML first, so links can be restyled before the text reaches the TextView.
	 */
	private void setSubtitle(String text) 
	{
		final Spanned html = Html.fromHtml(text);
		updateLinksFont(html);
		subtitle.setText(html);
	}

	private void refreshProcessing()
	{
		// With no payload there is nothing to draw, so the view falls back to idle.
		if (extra == null) {
			setIddle();
			return;
		}
			
		int downloaded = extra.optInt("size");
		// Processing fills the second half of the bar. For size 100 and processed 30, max is 200
		// and progress is 130, which is 65 %.
		progressBar.setMax(2 * downloaded);
		int processed = extra.optInt("processed");
		progressBar.setProgress(processed + downloaded);
		title.setText(processingInProgressLabel);
	}
	
	private void setIddle() 
	{
		// refresh is needed because run has already drawn this pass; the next pass draws the idle
		// text.
		currentUpdateState = UpdateState.IDDLE;
		refresh();
	}

	private void refreshDownload()
	{	
		int total = extra.optInt("size");
		// Download uses the same doubled max, so it only fills the first half. For size 100 and
		// downloaded 40, progress is 40 of 200.
		progressBar.setMax(2 * total);
		int downloaded = extra.optInt("downloaded");
		progressBar.setProgress(downloaded);
		title.setText(downloadInProgressLabel);
	}
	
	private void refreshIddleStatus()
	{
		final long lastUpdateTime = Utils.getLastUpdateTime();
		final long delta = System.currentTimeMillis() - lastUpdateTime;
		final String valueString;
		
		// The largest unit below the next threshold is chosen and the value is truncated. For
		// example, 5,400,000 ms (90 minutes) is not under 3,600,000 but is under 86,400,000, so it
		// becomes 1 hour.
		if(delta < 3600 * 1000L) 
		{
			int minutes = (int) (delta / (60 * 1000L));
			valueString = getTimeLabel(minuteLabel, minutes);
		} 
		else if(delta < 24 * 3600 * 1000L) 
		{
			int hours = (int) (delta / (3600 * 1000L));
			valueString = getTimeLabel(hourLabel, hours);
		} 
		else 
		{
			int days = (int) (delta / (24 * 3600 * 1000L));
			valueString = getTimeLabel(dayLabel, days);
		}
		
		title.setText(idleStatusLabel);
		subtitle.setText(valueString);
	}
	
	private String getTimeLabel(String timeLabel, long time) 
	{
		// The format string from config receives the count, the unit label and a plural suffix,
		// which is "" for 1 and "s" otherwise, as in 0 or 2 minutes.
		return String.format(idleDetailsLabel, time, timeLabel, (time == 1 ? "" : "s"));
	}
		
	private void updateVisibility() 
	{
		final int progressVisibility;
		final int titleVisibility;
		final int subtitleVisibility;
		
		// INVISIBLE keeps a widget's space so the strip does not jump between states. In
		// DISPLAY_MESSAGE the title and the bar are GONE, so the message takes the whole strip.
		switch(currentUpdateState)
		{
		case DISPLAY_MESSAGE:
			progressVisibility = GONE;
			titleVisibility = GONE;
			subtitleVisibility = VISIBLE;
			break;
		case CHECKING:
			progressVisibility = INVISIBLE;
			titleVisibility = VISIBLE;
			subtitleVisibility = INVISIBLE;
			break;
		case DOWNLOADING:
		case PROCESSING:
			progressVisibility = VISIBLE;
			titleVisibility = VISIBLE;
			subtitleVisibility = INVISIBLE;
			break;
		case ERROR:
		case IDDLE:
			progressVisibility = INVISIBLE;
			titleVisibility = VISIBLE;
			subtitleVisibility = VISIBLE;
			break;
		default:
			progressVisibility = VISIBLE;
			titleVisibility = VISIBLE;
			subtitleVisibility = VISIBLE;
		}
		
		title.setVisibility(titleVisibility);
		subtitle.setVisibility(subtitleVisibility);
		progressBar.setVisibility(progressVisibility);
	}
	
	private void refresh()
	{		
		// Posting to the shared handler lets handlers called from any thread update the widgets
		// through run.
		TroposphereActivity.handler.post(this);
	}

	public void onChecked()
	{	
		// in case of error, just leave the error
		if(currentUpdateState == UpdateState.DISPLAY_MESSAGE || currentUpdateState == UpdateState.ERROR) {
			return;
		}
		silentErrorCount = 0;
		// we must modify display parameters according to processing state
		if(currentUpdateState == UpdateState.CHECKING) {
			idleStatusLabel = Config.getString("basement_menu.lang.label.up_to_date");
			idleDetailsLabel = Config.getString("basement_menu.lang.label.last_checked");
		} else {
			idleStatusLabel = Config.getString("basement_menu.lang.label.update_complete");
			idleDetailsLabel = Config.getString("basement_menu.lang.label.ago");
		}
		currentUpdateState = UpdateState.IDDLE;
		silentErrorCount = 0;
		refresh();
	}

	public void onCheck()
	{
		// A new check replaces a shown message and deletes it from preferences, so it does not
		// come back on the next start.
		if(currentUpdateState == UpdateState.DISPLAY_MESSAGE) {
			lastMessage = null;
			// commit writes synchronously, before the state changes.
			prefs().edit().remove(RICH_TEXT_KEY).commit();
		}
		currentUpdateState = UpdateState.CHECKING;
		refresh();
	}

	public void onDownload(NotificationCenter.AppMessage message)
	{
		if(currentUpdateState == UpdateState.DISPLAY_MESSAGE || currentUpdateState == UpdateState.ERROR) {
			return;
		}
		currentUpdateState = UpdateState.DOWNLOADING;
		extra = message.extra;
		refresh();
	}
	
	public void onProcess(NotificationCenter.AppMessage message)
	{
		if(currentUpdateState == UpdateState.DISPLAY_MESSAGE || currentUpdateState == UpdateState.ERROR) {
			return;
		}
		// A negative processed count is ignored. The cast requires "processed" to be stored as an
		// Integer.
		if((Integer)message.extra.get("processed") < 0)
			return;
		
		currentUpdateState = UpdateState.PROCESSING;
		extra = message.extra;
		refresh();
	}
	
	public void onError() 
	{
		if(currentUpdateState == UpdateState.DISPLAY_MESSAGE) {
			return;
		}
		currentUpdateState = UpdateState.ERROR;
		// Connectivity is sampled when the error arrives, not when it is shown.
		isInternetDuringCheck = Utils.isInternetAvailable();
		if(isInternetDuringCheck) {
			// Count errors and notify overuse only if there were no internet connection error
			silentErrorCount++; 
		}
		refresh();
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	private enum UpdateState 
	{
		IDDLE,
		CHECKING,
		DOWNLOADING,
		PROCESSING,
		ERROR,
		DISPLAY_MESSAGE,
	}
	
	/**
	 * The file name and key used to keep the rich-text message across restarts.
	 */
	private static final String PREFERENCES = "bg_update";
	private static final String RICH_TEXT_KEY = "rich_text";
	
	private static SharedPreferences prefs() {
		return BaseApp.getInstance().getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE);
	}
	
	/**
	 * A null message clears every key in this preferences file, not only the rich-text entry, and
	 * takes the view back to idle.
	 */
	public void onDisplayMessage(NotificationCenter.AppMessage message) {
		// The cast requires the value under "rich_text" to be a String or null.
		lastMessage = (String) message.extra.get(RICH_TEXT_KEY);
		if(lastMessage == null) {
			prefs().edit().clear().apply();
		} else {
			prefs().edit().putString(RICH_TEXT_KEY, lastMessage).apply();
		}
		// The state follows whether a message is now present, matching what was written to
		// preferences.
		currentUpdateState = lastMessage == null ? UpdateState.IDDLE : UpdateState.DISPLAY_MESSAGE;
		refresh();
	}
	
	/**
	 * Replaces each link with a non-underlined span in linksFont and sets its text size to the
	 * font's height. Links are left alone if an earlier span covers the same range or lies within
	 * it.
	 */
	private void updateLinksFont(Spanned text) {
	    Object allSpans[] = null;
	    // Text without links is returned unchanged, so the span scan is skipped.
	    URLSpan urlSpans[] = text.getSpans(0, text.length(), URLSpan.class);
	    if(urlSpans == null || urlSpans.length == 0) {
			return;
		}

	    allSpans = text.getSpans(0, text.length(), Object .class);

		for (URLSpan urlSpan : urlSpans) {
            int start = text.getSpanStart(urlSpan);
            int end = text.getSpanEnd(urlSpan);

            boolean skipUrlSpan = false;

            // Only spans listed before this link are compared. For example, a bold span listed
            // earlier that wraps the whole link keeps that link's original styling.
            for(Object o: allSpans) {
                if(o == urlSpan) {
                    break;
                }

                int currentSpanStart = text.getSpanStart(o);
                int currentSpanEnd = text.getSpanEnd(o);

                if((currentSpanStart <= start && currentSpanEnd >= end) || 
                   (currentSpanStart >= start && currentSpanEnd <= end)) {
                        skipUrlSpan = true;
                        break;
                }
            }

            // Only this link is skipped; the remaining ones are still restyled.
            if(skipUrlSpan) {
                continue;
            }

            // The cast relies on Html.fromHtml returning mutable spanned text.
            Spannable s = (Spannable) text;

            // The old span is removed first, so only one URL span stays on the range.
            s.removeSpan(urlSpan);

			Utils.URLSpanNoUnderline newSpan = new Utils.URLSpanNoUnderline(urlSpan.getURL(), true, 0, linksFont, new Utils.UrlSpanValidator());
			s.setSpan(newSpan, start, end, 0);
			s.setSpan(new AbsoluteSizeSpan(linksFont.getHeight()), start, end, 0);
		}
	}
}
