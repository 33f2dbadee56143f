/*
 * Gives helper classes lazy, non-null access to a controller's activity and managers; each value
 * is read once on first use, then cached.
 */
package com.ralnotor.troposphere.utils

import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.NavigationManager

open class ControllerDelegate<out T : BaseController<*>>(val controller: T) {
    /**
     * Throws on first access if the controller has no activity yet.
     */
    val activity: TroposphereActivity by lazy {
        controller.activity!!
    }

    val manager: NavigationManager by lazy {
        controller.manager!!
    }

    val layoutManager: LayoutManager by lazy {
        controller.manager.layoutManager!!
    }
}
