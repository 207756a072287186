/*
 * Opens a greenDAO SQLite database for cloud data and keeps its helper, database, session and DAOs
 * in static fields that every method shares. initDatabase or resetAndInit must run before
 * findConfig or the folder and card lookups, because those lookups use daoSession and pass it on
 * to CardFolderQueries. getCloudState reports whether the database file exists and whether a key
 * is active. reset closes the helper and clears the key and state, and deleteLocalCopy removes the
 * database file from the app's data directory.
 */
package com.lanlaro.lite.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.DaoSession;
import com.lanlaro.lite.orm.DaoMaster;
import com.lanlaro.lite.orm.MConfig;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.orm.carpetasDao;
import com.lanlaro.lite.orm.m_configDao;
import com.lanlaro.lite.orm.tarjetacDao;

import de.greenrobot.dao.query.Query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class CloudDatabaseManager { 
	
	private static CloudDatabaseManager instance = null;
	
	
	private static DaoMaster.DevOpenHelper cloudDbHelper ;
	private static SQLiteDatabase cloudDatabase;
	
	private static DaoSession daoSession ;
	private static DaoMaster daoMaster ;
	
	private static carpetasDao folderDao;
	private static tarjetacDao cardDao;
	private static m_configDao configDao ;
	
	private static AppSettings settings = null;
	
	public static Boolean syncPending = false;
	
	public static  String activeUser = null;
	public static  String activeKey = null;
	public static int cloudState = -1;
	
	public static String logTag = "TT";
	

	protected CloudDatabaseManager() {
        
    }

    //Sacamos la instancia de la clase
    public static synchronized CloudDatabaseManager getInstance() {
        if (instance == null) {
            instance = new CloudDatabaseManager();
           
        }
        return instance;
    }
    
    /**
     * A row is returned only when exactly one row matches the key, so zero or several matches both
     * give null. The query runs once in list() and again for the iterator. configDao is reassigned
     * from the current session on every call.
     */
    public static MConfig findConfig(String configId) {
		MConfig res = null;
		
		configDao = daoSession.getConfigDao();
		Query<MConfig> query = configDao.queryBuilder().where(
				m_configDao.Properties.key.eq(configId)).build();
		if (query.list().size() == 1) {
			Iterator<MConfig> iter = query.listIterator();
			if (iter.hasNext()) {
				res = iter.next();
				
			}
		}
		return res;
	}
	
	public static boolean databaseExists(Context ctx) {
		
		// Only checks that the file exists in the app's database directory, not that it opens or
		// holds the config rows.
		File database = ctx.getDatabasePath("lanlaro_cloud.db");
		return database.exists();
	
	}
	
	
public static Carpeta getFolderById(String folderId) {
		
		return CardFolderQueries.findFolderByKey(daoSession, folderDao, folderId);
		
	}

/**
 * daoSession, daoMaster and the DAO fields are not cleared here. They keep their old references
 * until the next initDatabase or resetAndInit replaces them.
 */
public static void reset() {
	instance = null;
	if (cloudDbHelper != null) cloudDbHelper.close();
	cloudDbHelper = null;
	cloudDatabase= null;
	
	activeKey = null;
	cloudState = -1;
}


public static boolean deleteLocalCopy(Context ctx) {
	Boolean exito = false;
	
	 String packageName = ctx.getPackageName();
	 // The path is built as the data directory, then "/data/", then the package name, then
	 // "/databases/", then the cloud database file name.
	 String databaseName = packageName + "/databases/" + "lanlaro_cloud.db";
		
		 
	 String dataDirPath = Environment.getDataDirectory().toString();
	
	File destino = new File(dataDirPath + "/data/" + databaseName);
		
	try {
        FileUtils.forceDelete(destino);
        
    	log("borraCopiaLocalBDCloud : EXITO EN BORRADO");
    	exito = true;
	} catch(FileNotFoundException e){
		
		// A file that is already gone counts as deleted, so this also reports success. Any other
		// IOException leaves the result false.
		exito = true;
		
	}catch (IOException e) {
    	
    	log("borraCopiaLocalBDCloud : ERROR EN BORRADO");
        e.printStackTrace();
    } 

	
	return exito;
	
}



	// 1: no local cloud database, 2: no active key, 0: ready
	public static int getCloudState(Context ctx) {
		// The file check comes first, so a missing database gives 1 even when no key is active,
		// and 0 requires both the file and a key. The method also stores ctx in AppSettings as a
		// side effect.
		int state = 0;
		
		settings = AppSettings.getInstance();
		settings.setContext(ctx);
		
		if (!databaseExists(ctx)) {
			
			state = 1;
			
		} else if (CloudDatabaseManager.activeKey == null) {
			
			state = 2;
			
		}
		
		
			
		
		return state;
	}




public static HashMap<String, String> getFolderMap() {
	
	return CardFolderQueries.loadFolderMap(daoSession, folderDao);
		
}

public static Tarjeta getCardById(String id) {
	
	return CardFolderQueries.findCardByKey(daoSession, cardDao, id);
	
}

public static HashMap<String, String> getCardMap() {
	
	return CardFolderQueries.loadCardMap(daoSession, cardDao);
		
}


public static int initDatabase(Context context) {

	
	int error = 0;
	
	
		// Once a helper exists, the method returns 0 without checking the config rows again. For
		// example, a first call that finds a row missing returns 1, and a second call returns 0.
		if (cloudDbHelper == null) {	
		
			cloudDbHelper = new DaoMaster.DevOpenHelper(context, "lanlaro_cloud.db", null);
			cloudDatabase = cloudDbHelper.getWritableDatabase();
					
			daoMaster = new DaoMaster(cloudDatabase);
			daoSession = daoMaster.newSession();
		
		
			
			MConfig passwordHashConfig = findConfig("0");
			MConfig keyConfig = findConfig("1");
			
			
			
			// Error 1 means the config row keyed "0" or the one keyed "1" is absent; the database
			// stays open either way.
			if (passwordHashConfig == null || keyConfig == null) {
				error = 1;
			} 
			
		}
		
		return error;
	
}

/**
 * Writes to standard output with a fixed prefix, not to the Android log.
 */
private static void log(String msg){
	System.out.println("** SERVICE ** " + msg);
}

public static int resetAndInit(Context context)
{
	

	
	int error = 0;
	
	// reset sets cloudDbHelper to null, so the block below always runs and the config rows are
	// always checked again, unlike in initDatabase.
	CloudDatabaseManager.reset();
	if (cloudDbHelper == null) 
	{	
	
		cloudDbHelper = new DaoMaster.DevOpenHelper(context, "lanlaro_cloud.db", null);
		cloudDatabase = cloudDbHelper.getWritableDatabase();
				
		daoMaster = new DaoMaster(cloudDatabase);
		daoSession = daoMaster.newSession();
	
	
		
		MConfig passwordHashConfig = findConfig("0");
		MConfig keyConfig = findConfig("1");
		
		
		
		if (passwordHashConfig == null || keyConfig == null) {
			error = 1;
		} 
	
		
	}
	
return error;

}

}
