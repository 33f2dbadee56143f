@file:JvmName("ConfigUtils")

package com.ralnotor.troposphere.utils

import android.view.View
import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl
import com.ralnotor.troposphere.interfaces.Mod
import java.lang.reflect.Field

/*
 * ConfigUtils contains delegates used by controllers.
 *
 * In fact, annotations declared in [com.ralnotor.troposphere.interfaces] package
 * are useless if no invoker would process it up.
 */

/**
 * Recursively fills configuration values based on appropriate annotations.
 * Properties have to be annotated with one of [ConfigBoolean], [ConfigInteger],
 * [ConfigString], [ConfigJSON], [ConfigArray], [ConfigUrl], [ConfigStruct] or [Mod] annotations.
 *
 * [controller] - controller that owns the [fields].
 * [parent] - object containing the [fields].
 * [fields] - fields declared in type of [parent].
 */
@Throws(Exception::class)
fun initConfigValues(controller: Controller<out View>, parent: Any, fields: Array<Field>) {
    // Each field matches at most one branch; the first annotation present in this order wins and
    // unannotated fields are skipped.
    for (field in fields) {
        when {
            field.isAnnotationPresent(ConfigBoolean::class.java) -> {
                val b = field.getAnnotation(ConfigBoolean::class.java)
                setFieldValue(controller, parent, field, b.path, b.isOptional, b.defaultValue)
            }
            field.isAnnotationPresent(ConfigInteger::class.java) -> {
                val i = field.getAnnotation(ConfigInteger::class.java)
                setIntFieldValue(controller, parent, field, i.path, i.isOptional, i.defaultValue, i
                    .multiplier)
            }
            field.isAnnotationPresent(ConfigString::class.java) -> {
                val s = field.getAnnotation(ConfigString::class.java)
                // With nullIfMissing, a missing optional key yields null instead of the
                // annotation's default.
                val defaultValue = if (s.nullIfMissing) null else s.defaultValue
                setFieldValue(controller, parent, field, s.path, s.isOptional, defaultValue)
            }
            field.isAnnotationPresent(ConfigJSON::class.java) -> {
                val j = field.getAnnotation(ConfigJSON::class.java)
                setFieldValue(controller, parent, field, j.path, j.isOptional, null)
            }
            field.isAnnotationPresent(ConfigArray::class.java) -> {
                val a = field.getAnnotation(ConfigArray::class.java)
                setFieldValue(controller, parent, field, a.path, a.isOptional, null)
            }
            field.isAnnotationPresent(ConfigUrl::class.java) -> {
                val u = field.getAnnotation(ConfigUrl::class.java)
                setUrlFieldValue(controller, parent, field, u.path, u.isOptional)
            }
            field.isAnnotationPresent(ConfigStruct::class.java) -> {
                val s = field.getAnnotation(ConfigStruct::class.java)
                fillStruct(controller, parent, field, s)
            }
            field.isAnnotationPresent(Mod::class.java) -> {
                fillMod(controller, parent, field)
            }
        }
    }
}

@Throws(Exception::class)
private fun setFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean, defaultValue: Any?) {
    field.isAccessible = true
    if (isOptional)
        // Optional keys fall back to the given default; required keys go through Config.get, which
        // handles the missing case.
        field.set(parent, Config.opt(c.getAddress(path), defaultValue))
    else
        field.set(parent, Config.get(c.getAddress(path)))
}

@Throws(Exception::class)
private fun setIntFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean, defaultValue: Int?, multiplier: Int) {
    field.isAccessible = true
    if (isOptional)
        // The stored value is scaled after truncating to Int, e.g. 1.5 with multiplier 1000 gives
        // 1000, not 1500.
        field.set(parent, ((Config.opt(c.getAddress(path), defaultValue)) as Number).toInt() * multiplier)
    else
        field.set(parent, ((Config.get(c.getAddress(path))) as Number).toInt() * multiplier)
}

@Throws(Exception::class)
private fun fillStruct(c: Controller<out View>, parent: Any, field: Field, structAnnotation: ConfigStruct) {
    // Attempt to extract source object...
    if (structAnnotation.isOptional && Config.opt<Any?>(c.getAddress(structAnnotation.path)) == null) {
        // A missing optional struct leaves the field untouched, keeping whatever value it already
        // had.
        return
    } else {
        // Called only for its missing-key handling; the returned value is discarded and the
        // struct's own fields read their paths separately.
        Config.get(c.getAddress(structAnnotation.path))
    }

    var struct: Any
    try {
        // Prefer a constructor taking the controller, fall back to the no-arg one. It matches only
        // a constructor whose parameter is exactly the controller's runtime class; a supertype
        // parameter is not found and the no-arg fallback is used.
        struct = field.type.getDeclaredConstructor(c::class.java).newInstance(c)
    } catch (e: Exception) {
        struct = field.type.getDeclaredConstructor().newInstance()
    }
    field.isAccessible = true
    field.set(parent, struct)
    // Only fields declared directly on the struct's class are filled, not inherited ones; nested
    // structs recurse through here.
    val fields = struct.javaClass.declaredFields
    initConfigValues(c, struct, fields)
}

@Throws(Exception::class)
private fun setUrlFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean) {
    // The alternative URL is computed before the null check, so it must accept a null input.
    val stringValue = if (isOptional) Config.opt<Any?>(c.getAddress(path)) else Config.get<Any?>(c.getAddress(path))
    val resourceUrl = Utils.getAlternativeResourceUrl(stringValue)

    if (stringValue == null) {
        if (!isOptional)
            // A missing required URL is reported and the field is left unset rather than throwing.
            Config.showConfigError(IllegalStateException("Key '$path' was not found in ${c.javaClass.simpleName}"))
        return
    }

    field.isAccessible = true
    field.set(parent, resourceUrl)
}

@Throws(Exception::class)
private fun fillMod(c: Controller<out View>, parent: Any, field: Field) {
    val packageName = c.javaClass.getPackage().name
    // The mod class must be named Mod and live in the same package as the controller's concrete
    // class; otherwise Class.forName throws.
    val moduleClassName = "$packageName.Mod"
    val moduleClass = Class.forName(moduleClassName)
    var module: Any
    try {
        // Prefer a constructor taking the controller, fall back to the no-arg one
        module = moduleClass.getDeclaredConstructor(c::class.java).newInstance(c)
    } catch (e: Exception) {
        module = moduleClass.getDeclaredConstructor().newInstance()
    }
    field.isAccessible = true
    // The mod is assigned before its own fields are filled, so a failure there leaves a partly
    // configured mod in place.
    field.set(parent, module)
    val fields = module.javaClass.declaredFields
    initConfigValues(c, module, fields)
}
