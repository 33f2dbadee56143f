/*
 * Builds the bookmarks screen: it inflates a layout with a navigation bar (title and done button)
 * above an HtmlView, starts the inherited loading indicator at once, and labels the bar with
 * Config strings looked up under the controller's base path. The context must be a
 * BookmarksController, and the done button uses that controller's manager to close the screen.
 * setResources is called afterwards to skin the bar and button from the controller's async images,
 * falling back to a tint color from the JSON object when an image is absent.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotor.troposphere.bookmarks.R;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.BookmarksController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class BookmarksView extends IndicatorContainer {
	
	private final View navbar; 
	private final Button done;
	private final HtmlView htmlView;

	public BookmarksView(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.bookmarks, this);
        
        // Called before the children are looked up. IndicatorContainer blocks touches from this
        // point but shows the indicator only after the configured delay.
        showIndicator();
        
		navbar = findViewById(R.id.navbar);
		
		done 	= (Button) navbar.findViewById(R.id.done);
		
		htmlView = (HtmlView) findViewById(R.id.bookmarks);
		htmlView.setHasIndicator();
		htmlView.setLayerType(View.LAYER_TYPE_NONE);
		
		// The cast throws ClassCastException unless this view is created with a
		// BookmarksController as its context.
		final BookmarksController controller = (BookmarksController) context;
		done.setText(Config.getString(controller.getBasePath()+"lang.label.done"));
		((TextView) navbar.findViewById(R.id.title)).setText(Config.getString(controller.getBasePath()+"lang.label.bookmarks_list_view_title"));

		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restores the underlying content first and then removes the modal, in that order.
				controller.manager.getLayoutManager().restoreContent();
				controller.manager.getLayoutManager().removeModal();
			}
		});
	}

    public HtmlView getHtmlView() {
        return htmlView;
    }

    /**
     * Any async state may be null, or may hold a null value. An image is used only when both the
     * state and its value are present.
     */
    public void setResources(JSONObject object, final BookmarksController controller) {
		Controller.AsyncState backgroundImage = controller.getAsyncState("subviews.nav_bar.background_image");
        Drawable bgNavBar = backgroundImage == null ? null : (Drawable) backgroundImage.value;
		Controller.AsyncState btnNormal = controller.getAsyncState("subviews.nav_bar.done_button_image_normal");
		Controller.AsyncState btnPressed = controller.getAsyncState("subviews.nav_bar.done_button_image_pressed");
		// The tint is read in every case, because both the button fallback and the navbar fallback
		// need it.
		int color = Utils.string2color((String) Utils.getFromMap("subviews.nav_bar.tint_color", object));

		StateListDrawable d = null;
		if (btnNormal != null && btnPressed != null) {
			Drawable background = (Drawable) btnNormal.value;
			Drawable backgroundPressed = (Drawable) btnPressed.value;

			if (background != null && backgroundPressed != null) {
				d = new StateListDrawable();
				// The pressed image is used while the button is pressed. Every other state falls
				// through to the wildcard, which must be added last because StateListDrawable
				// picks the first match.
				d.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
				d.addState(StateSet.WILD_CARD, background);
			}
		}
		// A custom drawable exists only when both button images loaded. Otherwise the button's
		// current background is multiplied by Utils.getBrighterColor of the tint with 0.01.
		if (d != null) {
			Utils.setBackground(done, d);
		} else {
			done.getBackground().setColorFilter(Utils.getBrighterColor(color, 0.01f), PorterDuff.Mode.MULTIPLY);
		}

        if (bgNavBar != null) {
            Utils.setBackground(navbar, bgNavBar);
        } else {
			// The glossy fallback is sized from the navbar's current height, which is 0 if the bar
			// has not been laid out yet.
			Utils.setBackground(navbar, Utils.getGlossyBackground(color, navbar.getHeight()));
        }
    }

}
