/*
 * Keeps the app's local SQLite copy of home members, emergency contacts, detectors and alarm
 * records behind one shared instance. Callers take the instance from getInstance and call open
 * with a Context before any query, insert or delete; every method works on the mDb handle that
 * open sets, and CommunityUtil opens, queries and closes in that order. Because the instance is
 * shared, a close by one caller closes the database for every other user of it. Query methods hand
 * back Cursors that the caller closes.
 */
package com.sollelor.www.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 功能描述:主要存储了家居成员列表，探测器列表，紧急联系人列表，以及报警的时间和名称列表
 */
public class DatabaseUtil {
	private static final String TAG = "DatabaseUtil";
	/**
	 * 用于取得对应的id信息
	 */
	public static final String KEY_ID = "id";
	/**
	 * 用于获得对应的成员信息编码
	 */
	public static final String KEY_CODE = "code";
	/**
	 * 名字的别名
	 */
	public static final String KEY_NAME = "name";
	/**
	 * 手机号码
	 */
	public static final String KEY_PHONE = "phone";
	/**
	 * 识别码编号
	 */
	public static final String KEY_IDENTITY_CODE = "identitycode";
	/**
	 * 识别码状态
	 */
	public static final String KEY_IDENTITY_STATUS = "identitystutas";
	
	/**
	 * 探测器类型
	 */
	public static final String KEY_DETECT_TYPE = "detecttype";
	/**
	 * 探测器编号
	 */
	public static final String KEY_DETECT_NUM = "detectnum";
	/**
	 * 探测器编码
	 */
	public static final String KEY_DETECT_CODE = "detectcode";
	/**
	 * 报警时间
	 */
	public static final String KEY_WARN_TIME = "warntime";
	/**
	 * 报警名称
	 */
	public static final String KEY_WARN_NAME = "warnname";

	private static final String DATABASE_NAME = "sandi_database";// 数据库名
	/**
	 * 家居人员管理登记
	 */
	private static final String HONE_PERSON_TABLE = "honepersionlist";// 家居人员成员列表
	/**
	 * 紧急联系人登记
	 */
	private static final String URGENCY_PERSON_TABLE = "urgencypersionlist";// 紧急联系人列表
	
	/**
	 * 点击报警信息登记
	 */
	private static final String WARN_TABLE = "warnlist";// 报警信息列表
	
	/**
	 * 探测器登记
	 */
	private static final String DETECT_TABLE = "detectlist";
	
	/**
	 * onUpgrade only logs, so raising this number leaves the existing tables and columns as they
	 * are.
	 */
	private static final int DATABASE_VERSION = 1;// 版本号
	/**
	 * 家居人员管理列表创建
	 */
	private static final String CREATE_HOMEPERSION_TABLE = "create table "
			+ HONE_PERSON_TABLE + "("+KEY_ID+" integer primary key autoincrement,"+KEY_CODE+" text not null," + KEY_NAME
			+ " text not null," + KEY_PHONE + " text not null,"
			+ KEY_IDENTITY_CODE + " text not null," + KEY_IDENTITY_STATUS
			+ " text not null)";
	/**
	 * 紧急联系人列表创建
	 */
	private static final String CREATE_URGENCY_TABLE = "create table "
			+ URGENCY_PERSON_TABLE + "("+KEY_ID+" integer primary key autoincrement,"+KEY_CODE+" text not null," + KEY_NAME
			+ " text not null, " + KEY_PHONE + " text not null)";
	/**
	 * 探测器列表创建 
	 */
	private static final String CREATE_DETECT_TABLE = "create table "
			+ DETECT_TABLE + "("+KEY_ID+" integer primary key autoincrement,"+KEY_NAME+" text not null, " + KEY_DETECT_CODE
			+ " text, " + KEY_DETECT_NUM + " text not null, " + KEY_DETECT_TYPE
			+ " text not null)";
	
	private static final String CREATE_WARN_TABLE = "create table "
			+ WARN_TABLE + "("+KEY_ID+" integer primary key autoincrement,"+KEY_WARN_TIME+" text not null, " + KEY_WARN_NAME
			+ " text not null)";
	
	private Context mCtx;

	/**
	 * Single shared instance; getInstance is synchronized so concurrent first calls do not create
	 * two.
	 */
	private static DatabaseUtil dbUnique = null;
	
	private DatabaseUtil() {

	}

	public static synchronized DatabaseUtil getInstance() {
		if (dbUnique == null) {
			dbUnique = new DatabaseUtil();
		}
		return dbUnique;
	}

	// 数据库帮助类
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "++++++创建数据库++++");
			Log.i(TAG, "Creating HONE table: " + CREATE_HOMEPERSION_TABLE);
			Log.i(TAG, "Creating URGENCY: " + CREATE_URGENCY_TABLE);
			Log.i(TAG, "Creating DETECT table: " + CREATE_DETECT_TABLE);
			// Every column except id is declared text, so SQLite stores the int codes passed to
			// insertHomePerson as text and ORDER BY code sorts them as strings, which matches
			// numeric order while codes stay single digits.
			db.execSQL(CREATE_HOMEPERSION_TABLE);
			db.execSQL(CREATE_URGENCY_TABLE);
			// detectcode is the only nullable column, and insertDetect never sets it, so rows
			// added there keep it NULL.
			db.execSQL(CREATE_DETECT_TABLE);
			db.execSQL(CREATE_WARN_TABLE);
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>!!!!!!!!!!!!!!!!1");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
		}
	}

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	// 打开数据库
	public DatabaseUtil open(Context context) throws SQLException {
		// This must run before any query or write, because until then mDb is null. A helper
		// still open from an earlier open is closed before it is replaced.
		this.mCtx = context;
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		mDbHelper = new DatabaseHelper(mCtx);
		// When the database file does not exist yet, getWritableDatabase runs onCreate, which
		// creates all four tables.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	// 关闭数据库
	public void close() {
		// mDbHelper is not cleared here; the next open closes it again before replacing it.
		if (mDbHelper != null) {
			mDbHelper.close();
		}

	}

	/******************** 操作家居人员列表 *************************************/
	/**
	 * 插入家居成员信息
	 * 
	 * @param code
	 *            家居主机存储编号
	 * @param name
	 *            名字
	 * @param phone
	 *            手机号码
	 * @param identitycode
	 *            识别码
	 * @param status
	 *            状态值
	 * @return id 插入行的id
	 */
	public long insertHomePerson(int code, String name, String phone,
			String identitycode, String status) {
		// Full-width spaces, such as the padding from CommonUtil.swithNameWithCritical, are
		// removed before storing, so names come back without them.
		String nameSP = name.replace("　", "");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CODE, code);
		initialValues.put(KEY_NAME, nameSP);
		initialValues.put(KEY_PHONE, phone);
		initialValues.put(KEY_IDENTITY_CODE, identitycode);
		initialValues.put(KEY_IDENTITY_STATUS, status);
		// insert returns the new row id, or -1 if the row could not be written.
		return mDb.insert(HONE_PERSON_TABLE, null, initialValues);
	}

	/**
	 * 
	 * @param mRowId
	 *            编号
	 * @param code
	 *            家居主机存储编号
	 * @param name
	 *            名字
	 * @param phone
	 *            手机号码
	 * @param identitycode
	 *            识别码
	 * @param status
	 *            状态值
	 * @return
	 */
	public boolean updateHomeWithId(int mRowId, String code, String name,
			String phone, String identitycode, String status) {
		String nameSP = name.replace("　", "");
		ContentValues args = new ContentValues();
		args.put(KEY_CODE, code);
		args.put(KEY_NAME, nameSP);
		args.put(KEY_PHONE, phone);
		args.put(KEY_IDENTITY_CODE, identitycode);
		args.put(KEY_IDENTITY_STATUS, status);
		// The row id is an int, so concatenating it into the WHERE clause gives a plain number;
		// true means at least one row changed.
		return mDb.update(HONE_PERSON_TABLE, args, KEY_ID + "=" + mRowId,
				null) > 0;
	}

	/**
	 * 查询家里面已经使用的编号做为排序
	 * 
	 * @return cursor
	 */
	public Cursor queryPersonWithCode() {
		// Only the code column, ascending; CommunityUtil.getPersonCode relies on this order to
		// find gaps.
		String sql = "select "+KEY_CODE+" from " + HONE_PERSON_TABLE
				+ " order by "+KEY_CODE;
		return mDb.rawQuery(sql, null);
	}
	
	/**
	 * 查询所有信息
	 * @return cursor
	 */
	public Cursor queryPersonAll(){
		// All columns, in the same code order.
		String sql = "select * from " + HONE_PERSON_TABLE
				+ " order by "+KEY_CODE;
		return mDb.rawQuery(sql, null);
	}

	public boolean delPersonWithCode(String code) {
		// Codes are stored as text, so code must match the stored digits, such as 3 rather than
		// 03.
		return mDb.delete(HONE_PERSON_TABLE, KEY_CODE + "=?",
				new String[] { code }) > 0;
	}
	
	public boolean delPersonWithId(String id){
		return mDb.delete(HONE_PERSON_TABLE, KEY_ID + "=?", new String[]{id})>0;
	}

	/******************** 操作紧急联系人列表 *************************************/
	/**
	 * 插入紧急联系人信息
	 * 
	 * @param num
	 *            紧急联系人存储编号
	 * @param name
	 *            姓名
	 * @param phone
	 *            电话号码
	 * @return id 索引号码
	 */
	public long insertUrgencyPerson(int num, String name, String phone) {
		// Same full-width space removal as insertHomePerson.
		String nameSP = name.replace("　", "");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CODE, num);
		initialValues.put(KEY_NAME, nameSP);
		initialValues.put(KEY_PHONE, phone);
		return mDb.insert(URGENCY_PERSON_TABLE, null, initialValues);
	}
	
	public boolean delUrgencyWithId(String id){
		return mDb.delete(URGENCY_PERSON_TABLE, KEY_ID + "=?", new String[]{id})>0;
	}

	/**
	 * 获得紧急联系人列表的可以通过编码
	 * 
	 * @return cursor
	 */
	public Cursor queryUrgencyWithCode(){
		// Ascending code order, which CommunityUtil.getUrgencyCode reads when choosing between 7
		// and 8.
		String sql = "select "+KEY_CODE+" from " + URGENCY_PERSON_TABLE
				+ " order by "+KEY_CODE;
		return mDb.rawQuery(sql, null);
	}
	
	public Cursor queryUrgencyAll(){
		String sql = "select * from " + URGENCY_PERSON_TABLE
				+ " order by "+KEY_CODE;
		return mDb.rawQuery(sql, null);
	}
	
	/**
	 * 更新紧急人员
	 * @param mRowId id
	 * @param name 名称
	 * @param phone 电话号码
	 * @return 成功返回true
	 */
	public boolean updateUrgencyWithId(int mRowId,String name,String phone){
		Log.i(TAG, "++++++更新数据成功++++");
		ContentValues args = new ContentValues();
		// Unlike insertUrgencyPerson, the name is stored as given, full-width spaces included.
		args.put(KEY_NAME, name);
		args.put(KEY_PHONE, phone);
		return mDb.update(URGENCY_PERSON_TABLE, args, KEY_ID + "=" + mRowId, null) > 0;
	}
	
	/**
	 * 更新指定的探测器
	 * @param mRowId
	 * @param name
	 * @return
	 */
	public boolean updateDetectWithId(int mRowId,String name){
		Log.i(TAG, "++++++更新数据成功++++");
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		return mDb.update(DETECT_TABLE, args, KEY_ID + "=" + mRowId, null) > 0;
	}

	/******************************** 操作探测器列表 */
	
	
	/**
	 * 插入探测器信息
	 * @param name 名字
	 * @param type 探测器类型
	 * @param num 探测器编码
	 * @return
	 */
	public long insertDetect(String name,String type,String num){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_DETECT_TYPE, type);
		initialValues.put(KEY_DETECT_NUM, num);
		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert(DETECT_TABLE, null, initialValues);
	}
	
	/**
	 *  删除
	 * @param num
	 * @return
	 */
	public boolean delDetectWithCode(String num) {
		// Deletes every detector row with this num, whatever its type.
		return mDb.delete(DETECT_TABLE, KEY_DETECT_NUM + "=?",
				new String[] { num }) > 0;
	}
	
	public boolean delDetectWithID(String id) {
		return mDb.delete(DETECT_TABLE, KEY_ID+"=?",
				new String[] { id }) > 0;
	}
	
	/**
	 * num is spliced into the IN list as written, so callers pass already quoted values such as
	 * '01','02'; only type is bound as a parameter.
	 */
	public Cursor queryDetectWithCondition(String type,String num){
//		num in ('01','02','03')
		String sql = "select * from "+DETECT_TABLE+" where "+KEY_DETECT_TYPE+" = ? and "+KEY_DETECT_NUM+" in ("+num+")";
		System.out.println("sql:"+sql);
		return mDb.rawQuery(sql, new String[] { type });
	}
	
	public Cursor queryDetectWithCondition(){
		// Returns detectors of any type whose num is one of the eight values 01 through 08.
		String sql = "select * from "+DETECT_TABLE+" where "+KEY_DETECT_NUM+" in ('01','02','03','04','05', '06', '07','08')";
		System.out.println("sql:"+sql);
		return mDb.rawQuery(sql, null);
	}
	
	/******************************* 报警信息查看 */
	public long insertWarnInfo(String name,String time){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WARN_NAME, name);
		initialValues.put(KEY_WARN_TIME, time);
		return mDb.insert(WARN_TABLE, null, initialValues);
	}
	public Cursor queryWarnAll(){
		// No ORDER BY, so row order is left to SQLite.
		String sql = "select * from " + WARN_TABLE;
		return mDb.rawQuery(sql, null);
	}
	/**
	 * 清除所有信息
	 * @return
	 */
	public boolean deleteAll(){		
		// Empties all four tables; the result is true whatever was deleted.
		mDb.delete(HONE_PERSON_TABLE, null, null);
		mDb.delete(URGENCY_PERSON_TABLE, null, null);
		mDb.delete(DETECT_TABLE, null, null);
		mDb.delete(WARN_TABLE,null,null);
		return true;
	}
	
	/**
	 * 主动更新信息的时候删除家居成员、紧急联系人和探测器列表
	 * @return 探测器列表有记录被删除则返回true
	 */
	public boolean deleteForUpdate(){
		// The warn table keeps its rows here, unlike deleteAll.
		mDb.delete(HONE_PERSON_TABLE, null, null);
		mDb.delete(URGENCY_PERSON_TABLE, null, null);
		return mDb.delete(DETECT_TABLE, null, null)>0;
	}

}
