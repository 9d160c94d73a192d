package com.nornebex.videocollaboration.app.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to denote what this Entity refers to in the SQLite database. Denoted by table
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {

	/**
	 * The name of the table
	 * @return The name of the table
	 */
	public String value();
}
