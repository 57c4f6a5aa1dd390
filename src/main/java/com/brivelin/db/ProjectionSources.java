package com.brivelin.db;

/**
 * Columns for source queries, with a position constant for each column.
 */
interface ProjectionSources {
    String[] PROJECTION = {
            "sources._id",
            "source_id",
            "source_name",
            "description",
            "source_type",
            "source_icon",
            "source_item_count",
            "source_item_newest",
            "source_item_oldest",
            "source_last_modified"};
    int _ID = 0;
    int SOURCE_ID = 1;
    int SOURCE_NAME = 2;
    /**
     * The constants are declared out of order, but each still matches its column's position in
     * PROJECTION. For example, description is at 3, so SOURCE_DESCRIPTION = 3, and source_type is
     * at 4.
     */
    int SOURCE_ITEM_NEWEST = 7;
    int SOURCE_ITEM_OLDEST = 8;
    int SOURCE_LAST_MODIFIED = 9;
    int SOURCE_ITEM_COUNT = 6;
    int SOURCE_ICON = 5;
    int SOURCE_TYPE = 4;
    int SOURCE_DESCRIPTION = 3;
}
