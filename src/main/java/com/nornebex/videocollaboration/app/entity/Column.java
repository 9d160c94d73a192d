package com.nornebex.videocollaboration.app.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to denote a field that is a column name
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	/**
	 * The column name
	 * @return The column name
	 */
	public String name();

	/**
	 * The type of the column. Must specify the SQLite type
	 * @return The type of the column
	 */
	public SqliteDataTypes type();

}
