package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A annotation used to identify JSONObject class fields to be read from config files.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigJSON {
	/**
	 * The path of the config item
	 */
	String path();
	/**
	 * Determines if the field is optional.
	 */
	boolean isOptional() default false;
}
