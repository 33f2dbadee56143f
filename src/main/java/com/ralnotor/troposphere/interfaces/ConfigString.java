package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A annotation used to identify class fields to be read from config files. To
 * indicate you are reading a config to a string field:
 * <code>
 * @ConfigString(path="app.settings.strings", isOptional=true)
 * public String strings;
 *  </code>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigString {
	/**
	 * The path of the config item
	 */
	String path();
	/**
	 * Determines if the field is optional.
	 */
	boolean isOptional() default false;
	/**
	 * Whether null is assigned to the field when an optional
	 * config value is missing.
	 */
	boolean nullIfMissing() default false;
	/**
	 * This optional config value defines a default value for the 
	 * field in case isOptional is true and value is not specified.
	 */
	String defaultValue() default "";
}
