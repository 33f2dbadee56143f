package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * {@link TroposphereController} is used to annotate controllers with the
 * settings they are launched with in Troposphere.
 * */
@Retention(RetentionPolicy.RUNTIME)
public @interface TroposphereController {
	/**
	 * Used to indicate if the controller can be treated as modal.
	 * */
	boolean isModal() default false;

	/**
	 * MIME type for this controller.
	 * */
	String mimeType() default "";

	/**
	 * Used to indicate if the controller information can be cached.
	 * */
	boolean cacheEnabled() default false;
	
	/**
	 * Specifies the controller related preferences.
	 */
	String preferences() default "";
}
