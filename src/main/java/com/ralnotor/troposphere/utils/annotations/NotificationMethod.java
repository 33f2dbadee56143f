package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that NotificationCenter.bind subscribes to the given messages. The method takes
 * no argument or one NotificationCenter.AppMessage. With no messages it only marks the method as
 * an observer for NotificationCenter.addObserver.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NotificationMethod {
	// Empty by default. Runtime retention lets NotificationCenter find the annotation by
	// reflection.
	String[] messages() default {};
}
