package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

/**
 * Handles the actions of "action://<name>/<action>" URLs, registered under its name with
 * NavigationManager.addActionHandler.
 */
public interface ActionHandler {
    /**
     * @throws IllegalArgumentException when the action or its parameters are not known
     */
    void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener);
}
