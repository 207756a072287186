/*
 * Sets up the greenDAO schema for four tables. OpenHelper creates them on a new database, and
 * DevOpenHelper leaves upgrades empty. A DaoMaster registers the four DAO classes over one open
 * database, so each newSession receives their configs and an identity scope.
 */
package com.lanlaro.lite.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Builds one DaoConfig per registered DAO over a single database handle; every session made here
 * copies these configs.
 */
public class DaoMaster extends AbstractDaoMaster {

	/**
	 * Passing true lets the calls tolerate tables that already exist.
	 */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		m_preferencesDao.createTable(db, ifNotExists);
		m_configDao.createTable(db, ifNotExists);
		tarjetacDao.createTable(db, ifNotExists);
		carpetasDao.createTable(db, ifNotExists);
	}

	/**
	 * Subclasses supply onUpgrade; this class fixes the version and creates the tables.
	 */
	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			// Version 1 is what SQLiteOpenHelper compares with the stored version; a higher value
			// calls onUpgrade.
			super(context, name, factory, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// onCreate runs only for a new database, so plain CREATE TABLE is used; an existing
			// table would make it throw.
			createAllTables(db, false);
		}
	}

	public static class DevOpenHelper extends OpenHelper {

		public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades leave the existing tables untouched.
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		// Schema version 1 matches the version that OpenHelper hands to SQLiteOpenHelper.
		super(db, 1);
		// DaoSession looks each of these four classes up; a class left out here makes its lookup
		// return null there.
		registerDaoClass(m_preferencesDao.class);
		registerDaoClass(m_configDao.class);
		registerDaoClass(tarjetacDao.class);
		registerDaoClass(carpetasDao.class);
	}

	public DaoSession newSession() {
		// Session scope: loading the same key twice in this session returns the same cached
		// instance.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	/**
	 * Lets the caller pick the identity scope, for example None to get a fresh object on every
	 * load.
	 */
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

}
