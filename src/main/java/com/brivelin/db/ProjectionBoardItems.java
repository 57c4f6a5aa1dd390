/*
 * Column list for board item queries, with an index constant for each column. Every index must
 * equal its column's position in PROJECTION, because parseItemFromCursor reads by these numbers.
 */
package com.brivelin.db;

interface ProjectionBoardItems {

    String[] PROJECTION = {
            "revision",
            "items._id",
            "item_created",
            "item_local_id",
            "item_width",
            "item_height",
            "item_caption",
            "item_id",
            "item_state_upload",
            "item_local_path",
            "item_uploaded"};

    /**
     * MONTH_TOKEN and ALL_TOKEN are not column indexes; their values happen to match REVISION and
     * ID.
     */
    int MONTH_TOKEN = 0;
    int ALL_TOKEN = 1;
    int REVISION = 0;
    int ID = 1;
    int CREATED = 2;
    int LOCAL = 3;
    int WIDTH = 4;
    int HEIGHT = 5;
    int CAPTION = 6;
    int ITEM_ID = 7;
    int STATE_UPLOAD = 8;
    int LOCAL_PATH = 9;
    int ITEM_UPLOADED = 10;

}
