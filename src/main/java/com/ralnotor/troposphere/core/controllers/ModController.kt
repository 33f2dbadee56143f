package com.ralnotor.troposphere.core.controllers

import android.view.View
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.interfaces.Mod
import java.lang.reflect.Field

/**
 * [BaseController] implementation that holds a mod instance
 * available for children to extend/reference.
 */
open class ModController<
    T : View,
    E : Any
> constructor(manager: NavigationManager) : BaseController<T>(manager) {

    /**
     * Corresponding mod instance.
     * It is filled in by reflection from the `Mod` class
     * residing in the controller's package.
     */
    @Mod
    lateinit var mod: E

    // Config fields are taken from the superclass, so the annotated mod field is found there.
    override fun getConfigFields(): Array<Field> {
        // Only the immediate superclass's own fields are returned, so fields declared on this
        // class or on ancestors further up are not seen by the config filler.
        return javaClass.superclass.declaredFields
    }
}
