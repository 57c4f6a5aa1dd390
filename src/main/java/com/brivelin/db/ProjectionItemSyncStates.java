/*
 * Single-column projection; the DISTINCT prefix makes the query return each upload state only
 * once.
 */
package com.brivelin.db;

interface ProjectionItemSyncStates {
    String[] PROJECTION = {"DISTINCT item_state_upload"};
}
