/*
 * Keeps string key/value/ttl rows in one SQLite table, "cache", inside the database "renribex".
 * The table holds the login or guest entry as well as keyed cached data. SQLiteOpenHelper calls
 * onCreate on first open and onUpgrade when DATABASE_VERSION rises, and the upgrade drops the
 * table along with every stored row. The read methods return a HashMap with "key", "value" and
 * "ttl" entries, which is empty when no row matches. Inserts cannot overwrite an existing key;
 * changeDetails is the method that updates a stored key.
 */
package com.renribex.droid.statistics.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String TAG = SQLiteHandler.class.getSimpleName();

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "renribex";

    // Cache table name
    private static final String TABLE_CACHE = "cache";



    // Cache table key column name
    private static final String KEY = "key";


    /**
     * A null cursor factory means the platform's default cursor is used.
     */
    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column is quoted because KEY is an SQLite keyword. The order key, value, ttl matters
        // because the read methods fetch columns by index 0, 1 and 2.
        String CREATE_CACHE_TABLE = "CREATE TABLE " + TABLE_CACHE + " ("
                + "'" + KEY + "'" + " VARCHAR(255) PRIMARY KEY UNIQUE, "
                + "value" + " TEXT, "
                + "ttl" + " TIMESTAMP)";
        db.execSQL(CREATE_CACHE_TABLE);

        Log.d(TAG, "Database tables created");
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);

        // Create tables again
        onCreate(db);
    }

    /**
     * Storing user details in database
     * */
    public void addUser(String name, String input) {
        // Writes the row "login" with the value name + "::" + input and the literal text "null" as
        // ttl. Because key is unique, the insert fails while a login row already exists.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY, "login");
        values.put("value", name + "::"+input);
        values.put("ttl","null");
        // Inserting Row
        db.insert(TABLE_CACHE, null, values);
    }

    /**
     * Same as addUser but under the key "guest" with only the name as value. An existing guest row
     * blocks the insert in the same way.
     */
    public void addGuest(String name) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY, "guest");
        values.put("value", name);
        values.put("ttl","null");
        // Inserting Row
        db.insert(TABLE_CACHE, null, values);
    }

    /**
     * Getting user data from database
     * */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // If both a login and a guest row exist, LIMIT 1 with no ORDER BY returns one of them
        // without defining which. The "key" entry of the result tells the caller which one it got.
        String selectQuery = "SELECT * FROM " + TABLE_CACHE + " WHERE key='login' or key='guest' LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        // With no matching row the map stays empty rather than holding null entries.
        if (cursor.getCount() > 0) {
            user.put("key", cursor.getString(0));
            user.put("value", cursor.getString(1));
            user.put("ttl",cursor.getString(2));
        }
        cursor.close();

        return user;
    }

    public HashMap<String, String> getDetails(String keyHash) {
        HashMap<String, String> stats = new HashMap<String, String>();
        String selectQuery = "SELECT * FROM " + TABLE_CACHE + " WHERE key=? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        // The key is bound as a ? parameter. String.valueOf turns a null keyHash into the text
        // "null", which is then looked up like any other key.
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(keyHash)});
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            stats.put("key", cursor.getString(0));
            stats.put("value", cursor.getString(1));
            stats.put("ttl",cursor.getString(2));
        }
        cursor.close();

        return stats;
    }

    /**
     * A plain insert: if keyHash already exists, the row is left as it was.
     */
    public void addDetails(String keyHash, String value, String ttl){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY, keyHash);
        values.put("value", value);
        values.put("ttl",ttl);
        // Inserting Row
        db.insert(TABLE_CACHE, null, values);
    }

    /**
     * Existing row with a different value: value and ttl are both updated. Same value: nothing is
     * written, so ttl is not refreshed either. Missing row: a new row is inserted.
     */
    public void changeDetails(String keyHash, String value,String ttl){
        String selectQuery = "SELECT * FROM " + TABLE_CACHE+" WHERE key=? LIMIT 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(keyHash)});
        // Move to first row
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            //check if we have to update at all
            String oldvalue = cursor.getString(1);
            if(!oldvalue.equals(value)){
                //update
                ContentValues values = new ContentValues();
                values.put(KEY, keyHash);
                values.put("value", value);
                values.put("ttl",ttl);
                // Only the row whose key equals keyHash is updated.
                db.update(TABLE_CACHE, values, KEY + "=?", new String[] {keyHash});
                db.close();
            }
        }
        else{
            // insert a row with key keyHash, value value; ttl ttl
            addDetails(keyHash,value,ttl);
        }
        cursor.close();

    }

    /**
     * Delete all rows from the cache table
     * */
    public void deleteUsers() {
        // Empties the whole cache table, so cached data is deleted along with the login and guest
        // rows.
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_CACHE, null, null);

        Log.d(TAG, "Deleted all info from sqlite");
    }

}
