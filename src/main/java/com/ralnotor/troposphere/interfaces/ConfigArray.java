package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A annotation used to identify class fields to be read from config files
 * and converted to arrays. To indicate you are reading a config string array
 * to a string array field:
 * <code>
 * @ConfigArray(path="app.settings.strings", isOptional=true)
 * public String[] strings;
 *  </code>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigArray {
	/**
	 * The path of the config item
	 */
	String path();
	/**
	 * Determines if the field is optional.
	 */
	boolean isOptional() default false;
}
