/*
 * createTableSql writes each constant's name() as the column type.
 */
package com.nornebex.videocollaboration.app.entity;

/**
 * SQLite column types a @Column can name. Each constant's name is the SQLite type keyword.
 */
public enum SqliteDataTypes {
	INTEGER,
	TEXT
}
