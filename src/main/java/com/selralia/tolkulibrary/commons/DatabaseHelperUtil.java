/*
 * Process-wide holder for one DatabaseHelper; init must run before any getDatabaseHelper call,
 * otherwise callers get null, and each later init replaces the shared instance.
 */
package com.selralia.tolkulibrary.commons;

import android.content.Context;

import com.selralia.tolkulibrary.database.DatabaseHelper;

public class DatabaseHelperUtil {

	private static DatabaseHelper mDatabaseHelper;

    /**
     * Initialize Helper
     * @param context
     */
    public static void init(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Get instance of DatabaseHelper
     * @return
     */
    public static DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }
	
}
