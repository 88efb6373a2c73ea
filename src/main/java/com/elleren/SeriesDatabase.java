/*
 * Stores graph series rows (name, colour, division) in one SQLite table, and seeds four defaults
 * when a preference flag is set or the table is empty. onCreate sets that flag when the file is
 * first created. The constructor reads the flag, then clears and reseeds the table and clears the
 * flag again. getSeries returns the rows sorted by division, and each update method changes one
 * column of the row with a given _id. A sorted signature list is kept in a static field that every
 * instance shares.
 */
package com.elleren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Arrays;

/**
 * Stores the graph series layouts: name, colour and display division of each series
 */
public class SeriesDatabase extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "table_layouts";
    private static final int DB_VERSION = 1;
    private static final String COL_NAME = "name";
    private static final String COL_COLOUR = "colour";
    private static final String COL_DIVISION = "division";
    private static final String dbfName = "graphseries.db";
    private static final String TAG = SeriesDatabase.class.getName();

    private static String[] signatures = new String[0];

    public SeriesDatabase(Context context) {
        super(context, dbfName, null, DB_VERSION);

        // The flag is read before any database is opened. When it is false, a row count of zero
        // still forces seeding. That covers a brand-new file, whose onCreate sets the flag only
        // after this read. A non-empty table just writes the flag back as false.
        boolean shouldInitialiseDatabase = AppPreferences.getBoolean(R.string.prefkey_graph_settings_should_default);
        
		if (!shouldInitialiseDatabase) {
            long rowCount;
            try (SQLiteDatabase db = this.getReadableDatabase();
                 SQLiteStatement st = db.compileStatement("SELECT COUNT(*) FROM " + TABLE_NAME)) {
                rowCount = st.simpleQueryForLong();
            }
			if (rowCount == 0) {
                shouldInitialiseDatabase = true;
            } else {
                AppPreferences.putBoolean(R.string.prefkey_graph_settings_should_default, false);
            }
		}

        if (shouldInitialiseDatabase) {
            try (SQLiteDatabase db = getWritableDatabase()) {
                // The where clause "1" matches every row, so reseeding starts from an empty table
                // and does not duplicate the defaults.
                db.delete(TABLE_NAME, "1", null);
            }
			
			// add defaults
			insertSeries("RPM",-3355444, 1);
			insertSeries("MAP",-16711681, 1);
			insertSeries("CLT",-256, 2);
			insertSeries("O2", -16711936, 2);
			// Two divisions matches the highest division, 2, given to the defaults above. Once the
			// flag is cleared, later constructions leave existing rows alone.
			AppPreferences.putInt(R.string.prefkey_graph_divisions,2);
			AppPreferences.putBoolean(R.string.prefkey_graph_settings_should_default, false);
		}

	}

	/**
	 * Returns the new _id from SQLiteDatabase.insert, or -1 when that insert fails. Names are not
	 * checked, so a repeated name becomes a separate row.
	 */
	public long insertSeries(String name, int colour, int division) {
		ContentValues vals = new ContentValues();
		vals.put(COL_NAME, name);
		vals.put(COL_COLOUR, colour);
		vals.put(COL_DIVISION, division);

		ElleRenApplication.setDebugging(true);

        long id;
        try (SQLiteDatabase db = getWritableDatabase()) {
            id = db.insert(TABLE_NAME, null, vals);
        }
        return id;
	}




	/**
	 * One table row as plain fields. id holds the _id value that the update methods take to find
	 * the row.
	 */
	public static class Series {
		public String name;
		public int colour;
		public int division;
		int id;
		Series(int id, String name, int colour, int division) {
			this.name = name;
			this.colour = colour;
			this.division = division;
			this.id = id;
		}
	}

	/**
	 * Queries all columns, so positions 0 to 3 are _id, name, colour and division, in the order
	 * onCreate declares them; reordering those columns would misread the fields. An empty table
	 * makes moveToFirst return false, gives a count of 0 and returns an empty array.
	 */
	public SeriesDatabase.Series[] getSeries() {
        SeriesDatabase.Series[] series;

        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COL_DIVISION + " ASC")) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            series = new SeriesDatabase.Series[count];
            for (int i = 0; (!cursor.isAfterLast() && (i < count)); i++) {
                series[i] = new SeriesDatabase.Series(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
                cursor.moveToNext();
            }
        }

        return series;
	}

    /**
     * Returns the shared static array itself, so a caller's changes to it are seen by every
     * instance.
     */
    public String[] getSignatures() {
        return signatures;
    }

    /**
     * Copies before sorting, so the caller's array keeps its order. For example, {"b", "A", "c"}
     * is stored as {"A", "b", "c"}.
     */
    public void setSignatures(String[] loggerSignatures) {
        signatures = new String [loggerSignatures.length];
        System.arraycopy(loggerSignatures, 0, signatures, 0, loggerSignatures.length);
        Arrays.sort(signatures, String.CASE_INSENSITIVE_ORDER);
    }


    /**
     * Returns the number of rows whose _id matched, so 0 means no series has that id. The division
     * and name updates behave the same way.
     */
    public int updateSeriesColour(int id, int colour) {
        ContentValues vals = new ContentValues();
        vals.put(COL_COLOUR, colour);

        int rows;
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            rows = db.update(TABLE_NAME, vals, "_id='" + id + "'", null);
        }

        Log.d(TAG, "updateSeriesColour() affected qty rows: " + rows);
        ElleRenApplication.setDebugging(true);

		return rows;
	}


    /**
     * Runs only when a database open finds no file yet. AUTOINCREMENT keeps the _id values of
     * deleted rows from being reused after a reseed.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

		// Create table
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_NAME  + " TEXT, " +
                COL_COLOUR + " INTEGER, " +
                COL_DIVISION + " INTEGER " +
                ")");
		
		AppPreferences.putBoolean(R.string.prefkey_graph_settings_should_default, true);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    public int updateSeriesDivision(int id, int div){
        ContentValues vals = new ContentValues();
        vals.put(COL_DIVISION, div);

        int rows;
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            rows = db.update(TABLE_NAME, vals, "_id='" + id + "'", null);
        }

        Log.d(TAG, "updateSeriesDivision() affected qty rows: " + rows);
        ElleRenApplication.setDebugging(true);

        return rows;
    }


    public int updateSeriesName(int id, String name){
        ContentValues vals = new ContentValues();
        vals.put(COL_NAME, name);

        int rows;
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            rows = db.update(TABLE_NAME, vals, "_id='" + id + "'", null);
        }

        Log.d(TAG, "updateSeriesName() affected qty rows: " + rows);
        ElleRenApplication.setDebugging(true);

        return rows;
    }
}
