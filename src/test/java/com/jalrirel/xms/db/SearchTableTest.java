package com.jalrirel.xms.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrirel.xms.db.item.SearchItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchTableTest {

    @Test
    public void searchTableKeepsKeywordsWithTheirType() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(SearchItem.CREATE_TABLE);
        ContentValues values = new ContentValues();
        values.put(SearchItem.FIELD_TIME, "1700000000000");
        values.put(SearchItem.FIELD_KEYWORD, "新闻");
        values.put(SearchItem.FIELD_TYPE, 2);
        db.insert(SearchItem.TABLE_NAME, null, values);

        Cursor cursor = db.query(SearchItem.TABLE_NAME, SearchItem.fields, null, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("新闻", cursor.getString(cursor.getColumnIndex(SearchItem.FIELD_KEYWORD)));
        assertEquals(2, cursor.getInt(cursor.getColumnIndex(SearchItem.FIELD_TYPE)));
        cursor.close();
        db.execSQL(SearchItem.DROP_TABLE);
    }
}
