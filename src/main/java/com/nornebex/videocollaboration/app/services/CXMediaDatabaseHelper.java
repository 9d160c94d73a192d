/*
 * Creates and writes the SQLite database by reflection over annotated entity classes.
 * createTableSql turns an @Entity class's public @Column fields into a CREATE TABLE statement for
 * onCreate, and insert turns the same fields of an object into a row.
 */
package com.nornebex.videocollaboration.app.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.nornebex.videocollaboration.app.entity.Column;
import com.nornebex.videocollaboration.app.entity.Entity;
import com.nornebex.videocollaboration.app.entity.VideoRequestMedia;

import java.lang.reflect.Field;

/**
 * The app's local database. Tables are built from the @Entity/@Column annotations of the entity
 * classes, each with the BaseColumns _id as its primary key.
 */
public class CXMediaDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cx_media.db";
    /**
     * onCreate runs only when the file does not exist yet, and onUpgrade does nothing, so column
     * changes reach only fresh installs while this stays 1.
     */
    private static final int DATABASE_VERSION = 1;

    public CXMediaDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql(VideoRequestMedia.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far
    }

    public static String tableName(Class<?> entityClass) {
        // The class must carry @Entity; otherwise getAnnotation returns null and value() throws.
        return entityClass.getAnnotation(Entity.class).value();
    }

    // CREATE TABLE statement for one annotated entity class
    static String createTableSql(Class<?> entityClass) {
        // Example: a table t with one TEXT column file_path gives CREATE TABLE t (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT, file_path TEXT).
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName(entityClass))
                .append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        // getFields covers public fields only, inherited ones included, in no fixed order.
        for (Field field : entityClass.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                sql.append(", ").append(column.name()).append(" ").append(column.type().name());
            }
        }
        return sql.append(")").toString();
    }

    // Inserts one entity object as a row (its Integer, Long and String fields); null fields are stored as NULL
    public long insert(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : entity.getClass().getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    Object value = field.get(entity);
                    // Integer and Long both go in as long; any other value is cast to String, so a
                    // field of another type would throw ClassCastException.
                    if (value instanceof Number) {
                        values.put(column.name(), ((Number) value).longValue());
                    } else {
                        values.put(column.name(), (String) value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return getWritableDatabase().insert(tableName(entity.getClass()), null, values);
    }
}
