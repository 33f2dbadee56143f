package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A annotation used to identify integer class fields to be read from config files.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigInteger {
	/**
	 * The path of the config item
	 */
	String path();
	/**
	 * Determines if the field is optional.
	 */
	boolean isOptional() default false;
	/**
	 * The value of an optional field whose config item is missing.
	 */
	int defaultValue() default 0;
	/**
	 * The factor the config value is multiplied by, e.g. 1000 for seconds read into milliseconds.
	 */
	int multiplier() default 1;
}
