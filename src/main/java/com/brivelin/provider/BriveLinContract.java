/*
 * Defines the column names, MIME types and content URIs that clients and BriveLinProvider share
 * for items, labels, sources, their link tables, statistics, likes and comments. Each table pairs
 * a columns interface holding the raw column strings with a nested class that implements it
 * together with BaseColumns. That nested class adds _ID, a base CONTENT_URI, MIME types and
 * builder methods for deeper paths. Every URI descends from BASE_CONTENT_URI, which is built from
 * the provider's authority, and every segment after it comes from the PATH constants at the
 * bottom. The get*Id helpers read an id back out of a built URI by its position in the path.
 */
package com.brivelin.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column and URI constants for {@link BriveLinProvider}.
 */
public class BriveLinContract {

    public static final long NO_REVISION = -1;

    /**
     * Column names mixed into Items; the string value, not the constant name, is what a cursor or
     * raw SQL must use.
     */
    public interface ItemColumns {
        String ITEM_ID = "item_id";

        String ITEM_CAPTION = "item_caption";

        String ITEM_TYPE = "item_type";

        String ITEM_DELETED = "item_deleted";

        String ITEM_USER_ID = "item_user_id";

        String ITEM_OWNER_ID = "item_owner_id";

        String ITEM_CONTENT_TYPE = "item_content_type";

        String ITEM_CREATED = "item_created";

        String ITEM_MODIFIED = "item_modified";

        String ITEM_SIZE = "item_size";

        /**
         * The constant is named UPLOADSIZE but the column string is item_uploadedsize, so a cursor
         * lookup by literal name has to use the latter spelling.
         */
        String ITEM_UPLOADSIZE = "item_uploadedsize";

        String ITEM_WIDTH = "item_width";

        String ITEM_HEIGHT = "item_height";

        String ITEM_YEAR = "item_year";

        String ITEM_MONTH = "item_month";

        String ITEM_DAY = "item_day";

        String ITEM_LOCAL_PATH = "item_local_path";

        String ITEM_LOCAL_FOLDER = "item_local_folder";

        String ITEM_LOCAL_FINGERPRINT = "item_local_fingerprint";

        String ITEM_LOCAL_FINGERPRINT_ALGORITHM = "item_local_fingerprint_algorithm";

        /**
         * Named GALLERY_ID, but the column string is item_local_id.
         */
        String ITEM_GALLERY_ID = "item_local_id";

        String ITEM_STATE_UPLOAD = "item_state_upload";

        String ITEM_UPLOADED = "item_uploaded";
    }

    /**
     * Kept apart from ItemColumns and mixed into Items beside it, so Items.REVISION resolves to
     * the column named revision.
     */
    public interface SyncColumns {
        String REVISION = "revision";
    }


    /**
     * UPLOAD_STATE holds the same string as ItemColumns.ITEM_STATE_UPLOAD, so a statistics row and
     * an item name their upload state with one column name.
     */
    public interface StatisticsColumns {
        String UPLOAD_STATE = "item_state_upload";

        String COUNT = "items_count";

        String USER_ID = "user_id";
    }

    /**
     * LABEL_ID here and LabelsItemsColumns.LABEL_ID are both label_id, so label rows and
     * label-item link rows share that column name.
     */
    public interface LabelColumns {
         String LABEL_ID = "label_id";

         String LABEL_NAME = "label_name";

         String LABEL_USER_ID = "label_user_id";

         String LABEL_HIDDEN = "label_hidden";

         String LABEL_ITEM_COUNT = "label_item_count";

         String LABEL_LAST_MODIFIED = "label_last_modified";

         String LABEL_ITEM_NEWEST = "label_item_newest";

         String LABEL_ITEM_OLDEST = "label_item_oldest";

         String LABEL_FALLBACK_COVER_LOCAL_ID = "label_fallback_cover_local_id";
    }

    /**
     * SOURCE_ID has the same string as SourcesColumns.SOURCE_ID, so link rows and source rows
     * share the name source_id.
     */
    public interface SourceItemsColumns {
        String SOURCE_ITEM_ID = "source_item_id";

        String SOURCE_ID = "source_id";
    }


    /**
     * Link rows between sources and items; _ID comes from BaseColumns, so DEFAULT_SORT resolves to
     * "_id DESC", highest row id first.
     */
    public static class SourceItems implements SourceItemsColumns, BaseColumns {
        public static final String DEFAULT_SORT = _ID + " DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_SOURCES_ITEMS).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.sources_items";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.sources_items";

        /** Matches: /sources_items/[sourceId]/ */
        public static Uri buildSourceUri(String sourceId) {
            // appendPath encodes the segment, so an id such as a/b is stored as a%2Fb and stays
            // one segment, which getSourceId returns decoded.
            return CONTENT_URI.buildUpon().appendPath(sourceId).build();
        }

        /**
         * Matches: /sources_items/[sourceId]/months/
         */
        public static Uri buildSourceMonthUri(String sourceId) {
            return CONTENT_URI.buildUpon().appendPath(sourceId).appendPath(PATH_MONTHS).build();
        }

        /**
         * Read SOURCE_ID from {@link SourceItems} {@link Uri}.
         */
        public static String getSourceId(Uri uri) {
            // Segment 0 is sources_items and segment 1 the id, for both buildSourceUri and
            // buildSourceMonthUri results; passing CONTENT_URI itself, which has only one segment,
            // throws IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }
    }


    public static class Labels implements LabelColumns, BaseColumns {
        public static final String DEFAULT_SORT = Labels.LABEL_ID + " DESC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_LABELS).build();

        /**
         * Resolves to .../labels/refresh; PATH_REFRESH is private to the contract, so these
         * *_UPDATE fields are the only way outside code gets that segment.
         */
        public static final Uri CONTENT_URI_UPDATE =
            CONTENT_URI.buildUpon().appendPath(PATH_REFRESH).build();

        /**
         * Follows the Android convention: vnd.android.cursor.dir types describe a set of rows, and
         * vnd.android.cursor.item types describe a single row.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.label";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.label";

        public static Uri buildLabelUri(String labelId) {
            return CONTENT_URI.buildUpon().appendPath(labelId).build();
        }

        public static String getId(Uri uri) {
            // For buildLabelUri("12") the segments are [labels, 12], giving "12"; applied to
            // CONTENT_URI_UPDATE it returns "refresh".
            return uri.getPathSegments().get(1);
        }
    }


    /**
     * Mirrors SourceItems, with the label id taking the place of the source id in every built
     * path.
     */
    public static class LabelItems implements LabelsItemsColumns, BaseColumns {
        public static final String DEFAULT_SORT = _ID + " DESC";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_LABELS_ITEMS).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.label_items";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.label_items";

        /** Matches: /labels_items/[labelId]/ */
        public static Uri buildLabelUri(String labelId) {
            return CONTENT_URI.buildUpon().appendPath(labelId).build();
        }

        /**
         * Matches: /labels_items/[labelId]/months/
         */
        public static Uri buildLabelMonthUri(String labelId) {
            return CONTENT_URI.buildUpon().appendPath(labelId).appendPath(PATH_MONTHS).build();
        }

        /**
         * Read LABEL_ID from {@link LabelItems} {@link Uri}.
         */
        public static String getLabelId(Uri uri) {
            // Segment 1 is the label id for both buildLabelUri and buildLabelMonthUri results;
            // CONTENT_URI alone has one segment and throws.
            return uri.getPathSegments().get(1);
        }

    }

    public interface LabelsItemsColumns {
        String LABEL_ITEM_ID = "label_item_id";

        String LABEL_ID = "label_id";
    }

    public interface SourcesColumns {
        String SOURCE_ID = "source_id";

        String SOURCE_NAME = "source_name";

        String SOURCE_USER_ID = "source_user_id";

        String SOURCE_LAST_MODIFIED = "source_last_modified";

        String SOURCE_ITEM_COUNT = "source_item_count";

        String SOURCE_ITEM_NEWEST = "source_item_newest";

        String SOURCE_ITEM_OLDEST = "source_item_oldest";

        String SOURCE_ICON = "source_icon";

        /**
         * Unlike the other source columns, this string carries no source_ prefix: it is just
         * description.
         */
        String SOURCE_DESCRIPTION = "description";

        String SOURCE_TYPE = "source_type";
    }

    public static class Sources implements SourcesColumns, BaseColumns {
        public static final String DEFAULT_SORT = _ID + " DESC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SOURCES).build();

        public static final Uri CONTENT_URI_UPDATE =
                CONTENT_URI.buildUpon().appendPath(PATH_REFRESH).build();

        /** MIME type for list of sources. */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.sources";

        /** MIME type for a single source. */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.sources";

        /** Matches: /sources/[sourceId]/ */
        public static Uri buildSourceUri(String sourceId) {
            return CONTENT_URI.buildUpon().appendPath(sourceId).build();
        }

    }

    /**
     * Has no DEFAULT_SORT, unlike the other table classes, so callers must give their own order.
     */
    public static class Statistics implements StatisticsColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_STATISTICS).build();

        public static final Uri CONTENT_URI_UPDATE =
                CONTENT_URI.buildUpon().appendPath(PATH_REFRESH).build();

        /** MIME type for list of statistics rows. */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.statistics";

        /** MIME type for a single statistics row. */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.statistics";

        /** Matches: /statistics/[rowId]/ */
        public static Uri buildRowUri(String rowId) {
            return CONTENT_URI.buildUpon().appendPath(rowId).build();
        }

    }


    public interface LikeColumns {
        String LIKE_ITEM_ID = "like_item_id";

        String LIKE_FROM_ID = "like_from_id";

        String LIKE_FROM_NAME = "like_from_name";

        String LIKE_CREATED = "like_created";
    }

    public static class Likes implements LikeColumns, BaseColumns {
        public static final String DEFAULT_SORT = Likes.LIKE_CREATED + " DESC";

        /**
         * Private, so outside code reaches likes only through buildLikeUri (/likes/<id>);
         * Items.buildLikesUri builds the different path /items/<id>/likes.
         */
        private static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_LIKES).build();

        /** MIME type for list of likes. */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.like";

        /** MIME type for a single like. */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.like";

        /** Matches: /likes/[id]/ */
        public static Uri buildLikeUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId).build();
        }

    }

    public interface CommentColumns {
        String COMMENT_ITEM_ID = "comment_item_id";

        String COMMENT_FROM_ID = "comment_from_id";

        String COMMENT_FROM_NAME = "comment_from_name";

        String COMMENT_CONTENT = "comment_content";

        String COMMENT_CREATED = "comment_created";
    }


    public static class Comments implements CommentColumns, BaseColumns {
        public static final String DEFAULT_SORT = Comments.COMMENT_CREATED + " DESC";
        /**
         * Private like Likes.CONTENT_URI; callers use buildCommentUri or Items.buildCommentsUri,
         * which build /comments/<id> and /items/<id>/comments respectively.
         */
        private static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_COMMENTS).build();

        /** MIME type for list of comments. */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.comment";

        /** MIME type for a single comment. */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.comment";

        /** Matches: /comments/[id]/ */
        public static Uri buildCommentUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId).build();
        }

    }


    /**
     * Gains REVISION from SyncColumns besides the item columns; DEFAULT_SORT orders by
     * item_created DESC.
     */
    public static class Items implements ItemColumns, SyncColumns, BaseColumns {
        public static final String DEFAULT_SORT = Items.ITEM_CREATED + " DESC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS).build();

        public static final Uri CONTENT_URI_SOURCES =
            BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS_SOURCES).build();

        public static final Uri CONTENT_URI_BY_MONTH =
            BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS_BY_MONTH).build();

        public static final Uri CONTENT_URI_BY_DAY =
            BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS_BY_DAY).build();

        public static final Uri CONTENT_URI_UPDATE =
            CONTENT_URI.buildUpon().appendPath(PATH_REFRESH).build();

        /** MIME type for list of items. */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.brivelin.item";

        /** MIME type for a single item. */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.brivelin.item";

        /** Matches: /items/[id]/ */
        public static Uri buildItemUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId).build();
        }

        /** Matches: /items/[item_id]/itemsId/ */
        public static Uri buildItemItemIdUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId)
                .appendPath(PATH_ITEMS_ID).build();
        }

        /** Matches: /items/[item_id]/comments/ */
        public static Uri buildCommentsUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId)
                .appendPath(PATH_COMMENTS).build();
        }

        /** Matches: /items/[item_id]/likes/ */
        public static Uri buildLikesUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId)
                .appendPath(PATH_LIKES).build();
        }

        /** Matches: /items/[item_id]/sources_items/ */
        public static Uri buildSourcesUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId)
                .appendPath(PATH_SOURCES_ITEMS).build();
        }

        /** Matches: /items/[item_id]/labels_items/ */
        public static Uri buildLabelsUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId)
                .appendPath(PATH_LABELS_ITEMS).build();
        }

        /** Read Id from {@link Items} {@link Uri}. */
        public static String getId(Uri uri) {
            // For every build*Uri of this class, segment 1 is the item id: /items/42/comments
            // gives 42. The single-segment URIs such as CONTENT_URI_BY_DAY make get(1) throw.
            return uri.getPathSegments().get(1);
        }
    }

    /* Path segments */
    static final String PATH_ITEMS = "items";

    /**
     * Path segments are package-private so BriveLinProvider can match URIs with the same strings;
     * changing one changes both the URIs built here and the ones it matches.
     */
    static final String PATH_ITEMS_ID = "itemsId";

    static final String PATH_ITEMS_SOURCES = "items_sources";

    static final String PATH_COMMENTS = "comments";

    static final String PATH_LIKES = "likes";

    static final String PATH_MONTHS = "months";

    static final String PATH_ITEMS_BY_MONTH = "items_by_month";

    static final String PATH_ITEMS_BY_DAY = "items_by_day";

    static final String PATH_SOURCES_ITEMS = "sources_items";

    static final String PATH_LABELS_ITEMS = "labels_items";

    static final String PATH_SOURCES = "sources";

    static final String PATH_LABELS = "labels";

    static final String PATH_STATISTICS = "statistics";

    private static final String PATH_REFRESH = "refresh";

    /**
     * Must stay above BASE_CONTENT_URI: static fields of this class initialize in textual order,
     * so the authority has to be set before the base URI is parsed from it.
     */
    public static final String CONTENT_AUTHORITY = BriveLinProvider.authorityName;

    /**
     * Base URI.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Only static members are used, so the private constructor keeps outside code from creating
     * instances.
     */
    private BriveLinContract() {
    }

}
