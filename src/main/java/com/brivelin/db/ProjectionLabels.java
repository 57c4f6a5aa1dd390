package com.brivelin.db;

/**
 * Columns for label queries. labels._id carries its table name, which keeps it unambiguous if the
 * query joins another table that also has an _id column.
 */
public interface ProjectionLabels {
    String[] PROJECTION = {
            "labels._id",
            "label_id",
            "label_name",
            "label_hidden",
            "label_item_count",
            "label_item_newest",
            "label_item_oldest",
            "label_last_modified",
            "label_fallback_cover_local_id"};

    /**
     * Each constant equals its column's position in PROJECTION, running from _ID = 0 to
     * LABEL_FALLBACK_COVER_LOCAL_ID = 8.
     */
    int _ID = 0;
    int LABEL_ID = 1;
    int LABEL_NAME = 2;
    int LABEL_HIDDEN = 3;
    int LABEL_ITEM_COUNT = 4;
    int LABEL_ITEM_NEWEST = 5;
    int LABEL_ITEM_OLDEST = 6;
    int LABEL_LAST_MODIFIED = 7;
    int LABEL_FALLBACK_COVER_LOCAL_ID = 8;
}
