package com.ralnotor.troposphere.sample;

import android.view.View;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.ModController;

/** A caller's controller that holds a mod, for OfferedPartsTest. */
public class SampleController extends ModController<View, Mod> {
    /**
     * Only forwards the manager; the mod handling comes from ModController.
     */
    public SampleController(NavigationManager manager) {
        super(manager);
    }
}
