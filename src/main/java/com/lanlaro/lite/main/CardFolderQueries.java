/*
 * Static greenDAO lookups for folders (Carpeta) and cards (Tarjeta), each reading through the DAO
 * that the DaoSession returns. Two methods fetch one row by its key and accept only an exact
 * single match. The other two build HashMaps from each row's key to its getFechaMod value: one
 * over folders whose opcionBorrar column equals 1, the other over every card. Every method builds
 * a Query, calls list() to check the row count, and then walks listIterator().
 */
package com.lanlaro.lite.main;

import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.DaoSession;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.orm.carpetasDao;
import com.lanlaro.lite.orm.tarjetacDao;

import de.greenrobot.dao.query.Query;

import java.util.HashMap;
import java.util.Iterator;

public class CardFolderQueries {

	/**
	 * Returns the folder whose Key equals key. Returns null when daoSession or key is null, or
	 * when zero or several folders match.
	 */
	public static Carpeta findFolderByKey(DaoSession daoSession, carpetasDao dao, String key)
	{
		Carpeta folder = null; 

		if (daoSession != null)
		{
			carpetasDao folderDao = daoSession.getCarpetasDao();
			
			if (key != null)
			{
				Query<Carpeta> query = folderDao.queryBuilder().where(carpetasDao.Properties.key.eq(key)).build();
				
				query.list();
				// The size-1 check makes duplicate keys return null, not an arbitrary match, so
				// the loop only ever takes the single element.
				if (query.list().size() == 1)
				{
					for (Iterator<Carpeta> iterator = query.listIterator(); iterator.hasNext();) 
					{
						folder = iterator.next();
						break;
					}
				}
			}
		}
		
		return folder;
	}
	
	public static Tarjeta findCardByKey(DaoSession daoSession, tarjetacDao dao, String key)
	{
		Tarjeta card = null; 

		// Same single-match rule as findFolderByKey: zero or several cards with this key give
		// null. This method has no null guard, so a null daoSession throws NullPointerException.
		Query<Tarjeta> query = daoSession.getTarjetaDao().queryBuilder()
				.where(tarjetacDao.Properties.key.eq(key)).build();

		if (query.list().size() == 1) {
			for (Iterator<Tarjeta> iterator = query.listIterator(); iterator
					.hasNext();) {
				card = iterator.next();
				break;
			}
		}
		
		return card;
	}
	
	public static HashMap<String, String> loadFolderMap(DaoSession daoSession, carpetasDao dao) {
		HashMap<String, String> folderMap = new HashMap<String, String>();
		
		// Only folders whose opcionBorrar equals 1 are mapped; if two rows share a key, the later
		// one read overwrites the earlier entry.
		Query<Carpeta> query = daoSession.getCarpetasDao().queryBuilder()
				.where(carpetasDao.Properties.opcionBorrar.eq(1)).build();
		
		if (query.list().size() > 0) {
			for (Iterator<Carpeta> iterator = query.listIterator(); iterator
					.hasNext();) {
				Carpeta folder = iterator.next();
				folderMap.put(folder.getKey(), folder.getFechaMod());
			}
		}
		
		return folderMap;
	}
	
	
	public static HashMap<String, String> loadCardMap(DaoSession daoSession, tarjetacDao dao) {
		HashMap<String, String> cardMap = new HashMap<String, String>();
		
		// No where clause, so every card is mapped; an empty table returns an empty map, not null.
		Query<Tarjeta> query = daoSession.getTarjetaDao().queryBuilder().build();
		if (query.list().size() > 0) {
			for (Iterator<Tarjeta> iterator = query.listIterator(); iterator
					.hasNext();) {
				Tarjeta card = iterator.next();
				cardMap.put(card.getKey(), card.getFechaMod());
			}
		}
		
		return cardMap;
	}
	
}
