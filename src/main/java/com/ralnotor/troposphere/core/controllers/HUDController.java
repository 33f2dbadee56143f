/*
 * Shows brief HUD popovers: the "show" action passes its "text" and "details" params, each null
 * when absent, to the layout manager, and any other action is ignored.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * Controller that displays tiny informational popovers with text.
 */


@TroposphereController
public class HUDController extends Controller<View> {

    public HUDController(NavigationManager manager){
        super(manager);
    }

    @Override
    public void handleAction(final String action, final JSONObject params, Object tag, final NavigationManager.ActionRequestListener listener){
        switch (action) {
            case "show":
                String text = params.optString("text", null);
                String details = params.optString("details", null);
                manager.getLayoutManager().showHudMessage(text, details);
                break;
        }
    }
}
