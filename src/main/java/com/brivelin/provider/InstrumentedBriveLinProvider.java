/*
 * Wraps each data operation of BriveLinProvider. Each override calls the parent first and returns
 * its result unchanged. When BriveLinConfig.BACKEND.isDebugDbQueries() is true, it then writes a
 * verbose log line describing the URI, the arguments and the outcome. query also warns on a null
 * cursor whether or not that flag is set, and arrayToString renders selection arguments for the
 * messages.
 */
package com.brivelin.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.brivelin.BriveLinConfig;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclass of BriveLinProvider that forwards every call to the parent unchanged and only adds
 * verbose logging when BriveLinConfig.BACKEND.isDebugDbQueries() is on.
 */
public class InstrumentedBriveLinProvider extends BriveLinProvider {
    private static final String TAG = InstrumentedBriveLinProvider.class.getSimpleName();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder){
        Cursor returnValue = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // Checked before the debug flag, so a null cursor is warned about even with debugging off,
        // and getCount is never called on null.
        if (returnValue == null) {
            Log.w(TAG, "Quered with returnValue == null");
        } else if (BriveLinConfig.BACKEND.isDebugDbQueries()) {
            Log.v(TAG, "QUERY on " + uri + " with selection "+selection+" ("+arrayToString(selectionArgs)+")"
                    + ". Result: " + returnValue.getCount() + " rows");
        }
        return returnValue;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnValue = super.insert(uri, values);
        if (BriveLinConfig.BACKEND.isDebugDbQueries()) {
            // The parent may return null here; string concatenation then prints "null" rather than
            // failing.
            Log.v(TAG, "INSERT on " + uri + " with values " + values + ". Result: " + returnValue);
        }
        return returnValue;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        int returnValue = super.update(uri, values, selection, selectionArgs);
        if (BriveLinConfig.BACKEND.isDebugDbQueries()){
            Log.v(TAG, "UPDATE on " + uri + " with values " + values + " with selection "+selection +
                " (" + arrayToString(selectionArgs) + "). Result: " + returnValue + " updates");
        }
        return returnValue;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int returnValue = super.delete(uri, selection, selectionArgs);
        if (BriveLinConfig.BACKEND.isDebugDbQueries()){
            Log.v(TAG, "DELETE operation on "+uri+ " with "+selection +
                " (" + arrayToString(selectionArgs) + "). Result: " +returnValue + " deletions");
        }
        return returnValue;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        // If the parent throws OperationApplicationException, the exception propagates and no
        // batch log is written.
        ContentProviderResult[] returnValue = super.applyBatch(operations);
        if (BriveLinConfig.BACKEND.isDebugDbQueries()) {
            StringBuilder builder = new StringBuilder();
            builder.append("BATCH with ").append(operations.size()).append(" operations:\n");
            // Iterates the results, while the header line reports operations.size().
            for(int i = 0; i<returnValue.length; i++){
                ContentProviderResult result = returnValue[i];
                // The null check is needed because count is an Integer, and unboxing null would
                // throw. A positive count wins, so a delete of 3 rows logs "Updated 3 values"; a
                // count of 0 with a null uri falls to the last branch.
                if (result.count != null && result.count>0){
                    builder.append("#").append(i).append(": Updated ").append(result.count).append
                        (" values").append("\n");
                }else if (result.uri != null){
                    builder.append("#").append(i).append(": Inserted in the URI ")
                        .append(result.uri).append("\n");
                }else{
                    builder.append("#").append(i).append(": Failed or just didn't update anything")
                        .append("\n");
                }
            }
            Log.v(TAG, builder.toString());
        }
        return returnValue;
    }

    private static Object arrayToString(Object[] array){
        // A null array prints "[]", the same as an empty one; {"a","b"} prints "[a, b]".
        return (array == null) ? "[]" : String.valueOf(Arrays.asList(array).toString());
    }
}
