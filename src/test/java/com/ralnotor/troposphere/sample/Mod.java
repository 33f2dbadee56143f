package com.ralnotor.troposphere.sample;

import com.ralnotor.troposphere.interfaces.ConfigString;

/** The mod of SampleController's package, filled from the controller's config section. */
public class Mod {
    final SampleController controller;
    @ConfigString(path = "base_url")
    String baseUrl;

    public Mod(SampleController controller) {
        this.controller = controller;
    }

    public SampleController getController() {
        return controller;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
