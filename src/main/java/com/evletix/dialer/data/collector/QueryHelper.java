/*
 * Collects SQL selection fragments with their ? arguments for a ContentResolver query, then serves
 * typed reads from the resulting cursor by column name. Conditions are joined with AND in the
 * order added, and arguments are kept in the same order so they line up with the placeholders.
 * setCursor must be called before any getter.
 */
package com.evletix.dialer.data.collector;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QueryHelper {

    private List<String> mArgs;
    private List<String> mConditions;
    private Cursor mCursor;

    /**
     * Caches name-to-index lookups. setCursor does not clear it, so indexes found on one cursor
     * are reused for any later cursor.
     */
    private HashMap<String, Integer> mColumns;

    public QueryHelper() {
        mArgs = new ArrayList<String>();
        mConditions = new ArrayList<String>();
        mColumns = new HashMap<String, Integer>();
    }

    public String[] getArgs() {
        return mArgs.toArray(new String[mArgs.size()]);
    }

    /**
     * Two conditions give "a = ? AND b = ?", and no conditions give an empty string.
     */
    public String getConditions() {
        StringBuilder conditions = new StringBuilder();
        int i = 0;
        for (String s : mConditions) {
            if (i++ > 0)
                conditions.append(" AND ");
            conditions.append(s);
        }
        return conditions.toString();
    }

    /**
     * Skipped entirely when the condition or the argument array is null or empty, so a fragment
     * without placeholders cannot be added through this method.
     */
    public void addCondition(String condition, String[] args) {
        if (condition != null && !TextUtils.isEmpty(condition) && args != null && args.length != 0) {
            mConditions.add(condition);
            mArgs.addAll(Arrays.asList(args));
        }
    }

    public void addInCondition(String column, List<?> args) {
        if (column != null && !TextUtils.isEmpty(column) && args != null && args.size() != 0) {
            // For three arguments this builds "col IN (?, ?, ?)": one "?, " for each argument
            // after the first, then a closing "?)".
            StringBuilder condition = new StringBuilder(column).append(" IN (");

            for (int i = 1; i < args.size(); i++)
                condition.append("?, ");

            condition.append("?)");

            mConditions.add(condition.toString());

            for (Object s : args)
                mArgs.add(s instanceof String ? (String) s : s.toString());
        }
    }

    public void addInCondition(String column, String[] args) {
        if (column != null && !TextUtils.isEmpty(column) && args != null && args.length != 0) {
            StringBuilder condition = new StringBuilder(column).append(" IN (");

            for (int i = 1; i < args.length; i++)
                condition.append("?, ");

            condition.append("?)");

            mConditions.add(condition.toString());
            mArgs.addAll(Arrays.asList(args));
        }
    }

    public void addCondition(String condition, String arg) {
        if (condition != null && !TextUtils.isEmpty(condition) && arg != null && !TextUtils.isEmpty(arg)) {
            mConditions.add(condition);
            mArgs.add(arg);
        }
    }

    public void compare(String column, String value) {
        if (column != null && !TextUtils.isEmpty(column) && value != null && !TextUtils.isEmpty(value)) {
            mConditions.add(column + " = ?");
            mArgs.add(value);
        }
    }

    public void setCursor(Cursor cursor) {
        this.mCursor = cursor;
    }

    private int getColumnIndex(String key) {
        if (!mColumns.containsKey(key)) {
            int i = mCursor.getColumnIndex(key);
            // A missing column gets -1 from the cursor, and that -1 is cached too.
            mColumns.put(key, i);
        }
        return mColumns.get(key);
    }

    public String getString(String column) {
        return mCursor.getString(getColumnIndex(column));
    }

    public int getInt(String column) {
        return mCursor.getInt(getColumnIndex(column));
    }

    public long getLong(String column) {
        return mCursor.getLong(getColumnIndex(column));
    }

}
