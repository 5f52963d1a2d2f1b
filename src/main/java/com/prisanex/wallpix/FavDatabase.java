/*
 * Stores favorite wallpapers in a local SQLite file with two tables of the same shape, Fav and
 * FavNote. The constructor reads the "type" preference once and picks one of them, and every
 * insert, count, query and delete then works only on that table. onCreate builds both tables for
 * new installs. onUpgrade brings older files up to the same layout by adding columns and the
 * second table in version order. getFavorites turns each row back into a WallpaperItem by column
 * position, so the column order in the create statements is part of the contract.
 */
package com.prisanex.wallpix;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class FavDatabase extends SQLiteOpenHelper {
    SharedPreferences prefs;
    private SQLiteDatabase database;
    public String table;
    String type;

    public FavDatabase(Context context) {
        // Schema version 4: a file created at a lower version runs onUpgrade with that version as
        // oldVersion, and a new file runs onCreate.
        super(context, "WallPix.db", null, 4);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The table is fixed when the object is built, so a later change to "type" only applies to
        // a FavDatabase constructed after it.
        type = prefs.getString("type", "note10");
        System.out.println(type + "jiii`");

        // each device type keeps its own favorites table
        if (type.equals("note10")){
            table = "Fav";
        }else {
            // Any value other than "note10", "note20" included, selects FavNote.
            table = "FavNote";
        }


    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column positions here (0 ID, 1 img, 2 category, 3 descr, 4 downloads, 5 size, 6
        // imgid, 7 pro, 8 res) are the indexes getFavorites reads, and the UNIQUE imgid allows at
        // most one row per wallpaper.
        String createFav = "create table IF NOT EXISTS Fav ( ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "img VARCHAR, category VARCHAR," +
                "descr VARCHAR," +
                "downloads VARCHAR, size VARCHAR," +
                "imgid INTEGER UNIQUE," +
                "pro INTEGER DEFAULT 0," +
                "res VARCHAR DEFAULT '4096x2160');";

        String createFavNote = "create table IF NOT EXISTS FavNote ( ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "img VARCHAR, category VARCHAR," +
                "descr VARCHAR," +
                "downloads VARCHAR, size VARCHAR," +
                "imgid INTEGER UNIQUE," +
                "pro INTEGER DEFAULT 0," +
                "res VARCHAR DEFAULT '4096x2160');";

        db.execSQL(createFav);
        db.execSQL(createFavNote);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // each step falls through to the later ones
        switch (oldVersion) {
            case 1:
                // ALTER TABLE appends columns at the end, and pro is added before res in the next
                // step, so upgraded Fav tables keep the same positions 7 and 8 as new ones.
                String addProColumn = "ALTER TABLE Fav ADD COLUMN pro INTEGER DEFAULT 0;";
                db.execSQL(addProColumn);

            case 2:
                String addResColumn = "ALTER TABLE Fav ADD COLUMN res VARCHAR DEFAULT '4096x2160';";
                db.execSQL(addResColumn);

            case 3:
                // IF NOT EXISTS keeps this step harmless if FavNote is already there.
                String newTable = "create table IF NOT EXISTS FavNote ( ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "img VARCHAR, category VARCHAR," +
                        "descr VARCHAR," +
                        "downloads VARCHAR, size VARCHAR," +
                        "imgid INTEGER UNIQUE," +
                        "pro INTEGER DEFAULT 0," +
                        "res VARCHAR DEFAULT '4096x2160');";
                db.execSQL(newTable);
        }
    }


    /**
     * Adds one row to the selected table and closes the connection afterwards. A second insert
     * with an imgid already stored breaks the UNIQUE constraint, so SQLiteDatabase.insert returns
     * -1 and the row is not added, with no exception thrown.
     */
    public void insertFavorite(String img, String category, String descr, String downloads, String size, int imgid, int pro, String res) {
        database = this.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("img", img);
        cv.put("category", category);
        cv.put("descr", descr);
        cv.put("downloads", downloads);
        cv.put("size", size);
        cv.put("imgid", imgid);
        cv.put("pro", pro);
        cv.put("res", res);
        Log.d("sxs", res);
        database.insert(table, null, cv);
        database.close();
    }

    /**
     * Returns the row count of the selected table by running a full SELECT and reading the cursor
     * size, so 0 means no favorites.
     */
    public int count() {
        database = this.getReadableDatabase();
        String countQuery = "SELECT  * FROM " + table;
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Because imgid is UNIQUE, the result is 0 or 1 and works as a test of whether that wallpaper
     * is already a favorite.
     */
    public int countById(int id) {
        database = this.getReadableDatabase();
        String countQuery = "SELECT  * FROM " + table + " WHERE IMGID =" + id;
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns every row of the selected table, newest first because ID only grows with each
     * insert. An empty table gives an empty list, since moveToFirst is false and the loop never
     * runs.
     */
    public List<WallpaperItem> getFavorites() {
        List<WallpaperItem> wallpaperItems = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + table + " ORDER BY ID DESC";
        System.out.println(table + "jeee`");
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                WallpaperItem wallpaperItem = new WallpaperItem();

                // The row's own ID goes into setId, and the wallpaper id stored in imgid goes into
                // setImgId.
                wallpaperItem.setId(cursor.getString(0));
                wallpaperItem.setImage(cursor.getString(1));
                wallpaperItem.setCategory(cursor.getString(2));
                wallpaperItem.setDescription(cursor.getString(3));
                wallpaperItem.setDownloads(cursor.getString(4));
                wallpaperItem.setSize(cursor.getString(5));
                wallpaperItem.setImgId(cursor.getInt(6));
                wallpaperItem.setPro(cursor.getInt(7));
                wallpaperItem.setRes(cursor.getString(8));
                wallpaperItems.add(wallpaperItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wallpaperItems;
    }

    /**
     * Deletes by wallpaper id and not by row ID. An imgid with no match deletes nothing and does
     * not fail.
     */
    public void deleteFavorite(String imgid) {
        database = this.getReadableDatabase();
        database.delete(table, "imgid = ?", new String[]{imgid});
        database.close();
    }
}
