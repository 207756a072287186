/*
 * Builds one greenDAO session over an open database that owns a DAO for each of the four entity
 * types. The constructor first derives a per-session config for each DAO from the shared map, then
 * creates the DAOs on those configs, then registers each DAO under its entity class. That
 * registration lets the session's generic entity calls find the right DAO, and the getters return
 * these same DAO instances.
 */
package com.lanlaro.lite.orm;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

	private final DaoConfig preferencesConfig;
	private final DaoConfig configConfig;
	private final DaoConfig tarjetaConfig;
	private final DaoConfig carpetasConfig;

	private final m_preferencesDao preferencesDao;
	private final m_configDao configDao;
	private final tarjetacDao tarjetaDao;
	private final carpetasDao carpetasDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// Clones the map's entry before setting its identity scope so the scope belongs to this
		// session; a map with no entry for a DAO class makes get return null and the constructor
		// fail.
		preferencesConfig = daoConfigMap.get(m_preferencesDao.class).clone();
		preferencesConfig.initIdentityScope(type);

		configConfig = daoConfigMap.get(m_configDao.class).clone();
		configConfig.initIdentityScope(type);

		tarjetaConfig = daoConfigMap.get(tarjetacDao.class).clone();
		tarjetaConfig.initIdentityScope(type);

		carpetasConfig = daoConfigMap.get(carpetasDao.class).clone();
		carpetasConfig.initIdentityScope(type);

		preferencesDao = new m_preferencesDao(preferencesConfig, this);
		configDao = new m_configDao(configConfig, this);
		tarjetaDao = new tarjetacDao(tarjetaConfig, this);
		carpetasDao = new carpetasDao(carpetasConfig, this);

		registerDao(PreferenceEntity.class, preferencesDao);
		registerDao(MConfig.class, configDao);
		registerDao(Tarjeta.class, tarjetaDao);
		registerDao(Carpeta.class, carpetasDao);
	}

	public m_preferencesDao getPreferencesDao() {return preferencesDao;}
	public m_configDao getConfigDao() {return configDao;}
	public tarjetacDao getTarjetaDao() {
		return tarjetaDao;
	}

	public carpetasDao getCarpetasDao() {
		return carpetasDao;
	}
}
