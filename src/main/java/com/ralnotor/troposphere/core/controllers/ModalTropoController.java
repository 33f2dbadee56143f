/*
 * Handles the modal Tropo mime type with TropoController's behaviour, changing only
 * isViewCacheEnabled to return false so views of these panels are not cached.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

/**
 * Controller that displays modal Tropo panels, without view caching
 */

@TroposphereController(mimeType = "application/x-modal-tropo+json")
public class ModalTropoController extends TropoController {
    public ModalTropoController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected boolean isViewCacheEnabled() {
        return false;
    }
}
