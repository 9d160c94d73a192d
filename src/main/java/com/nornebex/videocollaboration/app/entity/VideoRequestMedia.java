/*
 * Maps one row of the "video_request_media" table, with each public field tied by its Column
 * annotation to a SQLite column name and type; implementing BaseColumns also gives the class the
 * standard _ID and _COUNT column names.
 */
package com.nornebex.videocollaboration.app.entity;

import android.provider.BaseColumns;

@Entity("video_request_media")
public class VideoRequestMedia implements BaseColumns {

    @Column(name = "media_type", type = SqliteDataTypes.INTEGER)
    public Integer mediaType;

    @Column(name = "video_collaboration_id", type = SqliteDataTypes.INTEGER)
    public Integer videoCollaborationId;

    @Column(name = "file_path", type = SqliteDataTypes.TEXT)
    public String filePath;

    /**
     * The file date is held as a Long in an INTEGER column.
     */
    @Column(name = "file_created_date", type = SqliteDataTypes.INTEGER)
    public Long fileCreatedDate;

    /**
     * Latitude and longitude are kept as TEXT, not as numbers.
     */
    @Column(name = "latitude", type = SqliteDataTypes.TEXT)
    public String latitude;

    @Column(name = "longitude", type = SqliteDataTypes.TEXT)
    public String longitude;
}
