/*
 * Stand-in for the phone's SMS inbox (Android's content://sms provider), which Robolectric does
 * not have: an in-memory SQLite table with the columns AutoSmsService reads. An insert notifies
 * content://sms/ so the app's ContentObserver fires, as on a phone.
 */
package com.sollelor.www.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class SmsInboxProvider extends ContentProvider {
	public static final Uri ROOT = Uri.parse("content://sms/");
	public static final Uri INBOX = Uri.parse("content://sms/inbox");
	private SQLiteDatabase db;

	/** Registers the inbox under the authority "sms" for the running Robolectric test. */
	public static SmsInboxProvider install() {
		return Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
	}

	/** The host's answer arriving: an unread message dated now. */
	public void receive(String address, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		values.put("type", 1);
		values.put("read", 0);
		insert(INBOX, values);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sms (_id integer primary key autoincrement, address text,"
				+ " person text, body text, date integer, type integer, read integer default 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("sms", null, values);
		getContext().getContentResolver().notifyChange(ROOT, null);
		return Uri.withAppendedPath(INBOX, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("sms", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("sms", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
