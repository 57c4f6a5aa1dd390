package com.brivelin.db;

/**
 * Columns for label item queries. Each int constant is its column's position in PROJECTION, so the
 * array and the constants must change together.
 */
interface ProjectionLabelItems {
    String[] PROJECTION = {
            "items._id",
            "item_state_upload",
            "item_local_id",
            "item_created",
            "item_id",
            "item_local_path"};
    int _ID = 0;
    int ITEM_STATE_UPLOAD = 1;
    int ITEM_LOCAL_ID = 2;
    int ITEM_CREATED = 3;
    int ITEM_ID = 4;
    int ITEM_LOCAL_PATH = 5;
}
