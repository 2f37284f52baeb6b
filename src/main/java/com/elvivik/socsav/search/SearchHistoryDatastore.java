/*
 * SQLite storage for search history records, mapped to a table by the Cupboard library. The record
 * class is registered in a static block, so the mapping exists before onCreate or onUpgrade asks
 * Cupboard to create or upgrade tables. Each read or write takes one static lock shared by all
 * instances, opens the database, makes one Cupboard call and closes the database again.
 */
package com.elvivik.socsav.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

class SearchHistoryDatastore extends SQLiteOpenHelper {

  private static final Object LOCK = new Object();

  private static final String DATABASE_NAME = "searchhistory.db";

  private static final int DATABASE_VERSION = 1;

  static {
    CupboardFactory.cupboard().register(SearchHistoryRecord.class);
  }

  public SearchHistoryDatastore(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    CupboardFactory.cupboard().withDatabase(db).createTables();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    CupboardFactory.cupboard().withDatabase(db).upgradeTables();
  }
  
  public List<SearchHistoryRecord> getAllHistoryRecords(){
    List<SearchHistoryRecord> results = new ArrayList<SearchHistoryRecord>();
    synchronized (LOCK) {
      SQLiteDatabase db = getReadableDatabase();
      // Newest first by the record's timestamp field; this result replaces the empty list created
      // above.
      results = CupboardFactory.cupboard().withDatabase(db).query(SearchHistoryRecord.class).orderBy("timestamp DESC").list();
      db.close();
    }
    return results;
  }
  
  public void put(SearchHistoryRecord record){
    synchronized (LOCK) {
      SQLiteDatabase db = getWritableDatabase();
      CupboardFactory.cupboard().withDatabase(db).put(record);
      db.close();
    }
  }
  
  public void delete(SearchHistoryRecord purgeObject){
    synchronized(LOCK){
      SQLiteDatabase db = getWritableDatabase();
      CupboardFactory.cupboard().withDatabase(db).delete(purgeObject);
      db.close();
    }
  }
  
  public void clear(){
    synchronized(LOCK){
      SQLiteDatabase db = getWritableDatabase();
      // A null selection with no arguments removes every row of the record table.
      CupboardFactory.cupboard().withDatabase(db).delete(SearchHistoryRecord.class, null, new String[]{});
      db.close();
    }
    
    
  }

  
}
