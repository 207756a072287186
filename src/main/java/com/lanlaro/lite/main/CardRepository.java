/*
 * Persists and queries encrypted cards and folders, plus configuration and preference rows,
 * through a greenDAO session held in static fields. openDatabase or ensureDatabaseOpen must run
 * before most methods, since they read daoSession; on a first run createDatabase then stores key
 * material, builds seven starting folders, the preferences row and ten sample cards. Descriptions
 * and JSON data go through CardFormatter.encryptField when saved and decryptField when read, with
 * CardFormatter.defaultIv stored on each row. Keys and modification times are millisecond
 * timestamps kept as strings, and the folder tipo marks special folders (TT, TS, TF, TP), normal
 * ones (T) and deleted ones (BC). Deletion is staged: cards move to TP, folders become BC or are
 * removed, and the purge methods later drop BC items older than a given number of days.
 */
package com.lanlaro.lite.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.format.DateUtils;

import com.lanlaro.lite.R;
import com.lanlaro.lite.dialogs.TemplateFormatter;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.DaoSession;
import com.lanlaro.lite.orm.DaoMaster;
import com.lanlaro.lite.orm.MConfig;
import com.lanlaro.lite.orm.PreferenceEntity;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.orm.carpetasDao;
import com.lanlaro.lite.orm.m_configDao;
import com.lanlaro.lite.orm.m_preferencesDao;
import com.lanlaro.lite.orm.tarjetacDao;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.PasswordHash;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Query;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance state of its own: all data lives in static fields, and getStartupState is the
 * only method that needs an object from getInstance.
 */
public class CardRepository {
    /**
     * Created lazily by getInstance and set back to null by reset, so the next getInstance call
     * builds a fresh object.
     */
    private static CardRepository instance = null;
    /**
     * Null until openDatabase or ensureDatabaseOpen runs; ensureDatabaseOpen tests it to decide
     * whether to open, and reset clears it so that the next ensureDatabaseOpen opens the database
     * again.
     */
    private static DaoMaster.DevOpenHelper databaseHelper;
    private static SQLiteDatabase database;
    private static DaoMaster daoMaster;
    /**
     * Source of every DAO used below; reset does not clear it, so it keeps pointing at the last
     * session opened.
     */
    private static DaoSession daoSession;
    /**
     * Cached DAO that most methods fetch again from daoSession before use; getFolder, getFolderMap
     * and saveFolderFromJson use it as last assigned instead of fetching it.
     */
    private static carpetasDao folderDao;
    /**
     * Cached card DAO, fetched again by most methods; getCard and getCardMap pass it on as last
     * assigned.
     */
    private static tarjetacDao cardDao;
    private static m_configDao configDao;
    /**
     * Set by createDatabase and getStartupState; the JSON save methods read its Context to load
     * default names, so one of those two must have run before them.
     */
    private static AppSettings settings = null;
    private static m_preferencesDao preferenceDao;
    public static String descriptionKey = "field_description"; //name of the key for the description of a card or folder
    public static String favoriteKey = "favorite_field"; //name of the key for favorites
    public static String folderKey = "folder_field"; //name of the key for the folder of the card
    public static Boolean enabled = false;
    public static String pendingCardId = null;
    /**
     * Only reset writes it in this class, back to null; getStartupState reports 2 while it is
     * null.
     */
    public static String sessionPassword = null;
    /**
     * -1 means not worked out yet; reset() restores it.
     */
    public static int startupState = -1;
    /**
     * The folder on screen; it starts as the All Cards folder, whose key createDatabase makes.
     */
    public static String currentFolderId = "TT"; //code of the folder on screen

    /**
     * Kept non-public so instances come from getInstance.
     */
    protected CardRepository(){

    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the static
     * methods themselves take no lock.
     */
    public static synchronized CardRepository getInstance(){
        if(instance==null){
            instance = new CardRepository();
        }
        return instance;
    }

    /**
     * Writes the key material row "1": operation 1 updates that existing row, operation 2 inserts
     * it, and any other value writes nothing. An update needs the row to exist already, which
     * createDatabase ensures by inserting it.
     */
    public static Boolean saveConfig(String iv, String salt, String dataPassword, int operation){
        //operation 1 = update, 2 = insert
        Boolean r = false;
        // This local DAO shadows the static configDao field, which stays unchanged.
        m_configDao configDao = daoSession.getConfigDao();
        MConfig mconf = new MConfig();
        // Key material lives in config row "1". savePasswordHash uses row "0", so the two rows
        // do not overwrite each other.
        mconf.setKey("1");
        mconf.setIv(iv);
        mconf.setSalt(salt);
        mconf.setDataPassword(dataPassword);

        if (operation == 1){
            configDao.update(mconf);
        }
        if (operation == 2){
            configDao.insert(mconf);
        }
        return r;
    }


    /**
     * Stores a folder given in plaintext: a new Carpeta receives its fields, with descripcion and
     * data encrypted and iv set to CardFormatter.defaultIv. Returns the key written, or null when
     * folder is null and nothing is written.
     */
    public static String saveFolder(Carpeta folder, int operation){
        //operation 1 = update, otherwise insert
        String key = null;
        // Assigning the static field here also gives getFolder and getFolderMap, which use it as
        // it stands, a DAO from the current session.
        folderDao = daoSession.getCarpetasDao();
        if (folder != null){
            // Working on a separate object leaves the caller's Carpeta holding plaintext after the
            // save.
            Carpeta newfolder = new Carpeta();
            newfolder.setKey(folder.getKey());
            newfolder.setDescripcion(CardFormatter.encryptField(folder.getDescripcion()));
            newfolder.setFechaMod(folder.getFechaMod());
            newfolder.setTipo(folder.getTipo());
            newfolder.setImagen(folder.getImagen());
            newfolder.setOpcionBorrar(folder.getOpcionBorrar());
            newfolder.setData(CardFormatter.encryptField(folder.getData()));
            newfolder.setIv(CardFormatter.defaultIv);

            // Operation 1 updates the row with the same key; any other value inserts a new row
            // under that key.
            if (operation == 1){
                folderDao.update(newfolder);
            }
            else {
                folderDao.insert(newfolder);
            }
            key = newfolder.getKey();
        }
        return key;
    }



    /**
     * Card counterpart of saveFolder: data and descripcion are encrypted, iv becomes
     * CardFormatter.defaultIv, and folder, template, favorite flag, fechaMod, image and color are
     * copied as given. Returns the key, or null for a null card.
     */
    public static String saveCard(Tarjeta card, int operation){
        //operation 1 = update, otherwise insert
        String key = null;
        cardDao = daoSession.getTarjetaDao();
        if (card != null){
            Tarjeta newcard = new Tarjeta();
            newcard.setKey(card.getKey());
            newcard.setCodCarpeta(card.getCodCarpeta());
            newcard.setCodPlantilla(card.getCodPlantilla());
            newcard.setData(CardFormatter.encryptField(card.getData()));
            newcard.setDescripcion(CardFormatter.encryptField(card.getDescripcion()));
            newcard.setFavorito(card.getFavorito());
            newcard.setFechaMod(card.getFechaMod());
            newcard.setImagen(card.getImagen());
            newcard.setColor(card.getColor());
            newcard.setIv(CardFormatter.defaultIv);

            // Operation 1 updates the row with this key; any other value inserts it as a new row.
            if (operation == 1){
                cardDao.update(newcard);
            }
            else {
                cardDao.insert(newcard);
            }
            key = newcard.getKey();
        }
        return key;
    }

    /**
     * Builds a normal user folder (tipo T, opcionBorrar 1) from a form JSON: only the
     * field_description entry feeds the encrypted descripcion, while the whole JSON is encrypted
     * into data. A null existingKey inserts under a new timestamp key; otherwise the row with that
     * key is updated. Returns the key used.
     */
    public static String saveFolderFromJson(JSONObject folderjson, String existingKey, String img){
        // existingKey = null insert, existingKey = [folder id] update
        JSONArray names = folderjson.names();
        Carpeta folder = new Carpeta();
        if (names.length() > 0){
            // Each value is read as a string; a JSONException on one key is printed and the loop
            // goes on with the next key.
            for (int i=0; i<names.length();i++){
                try {
                    String k = names.getString(i);
                    String v = folderjson.getString(k);
                    if(k.equals(descriptionKey)) {
                        // An empty name is replaced by the default label and written back into the
                        // JSON, so data and descripcion carry the same name. A JSON without
                        // field_description leaves descripcion unset.
                        if(v.isEmpty()) {
                            //if the user does not enter a folder name, the default label is used
                            v = settings.getContext().getString(R.string.label_new_folder);
                            folderjson.put(descriptionKey, v);
                        }
                        folder.setDescripcion(CardFormatter.encryptField(v));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // fechaMod is set to now on every save, inserts and updates alike.
        folder.setFechaMod(currentTimestamp());
        folder.setTipo("T");
        folder.setImagen(img);
        folder.setOpcionBorrar(1);
        folder.setData(CardFormatter.encryptField(folderjson.toString())); //encriptamos el json
        folder.setIv(CardFormatter.defaultIv);

        if (existingKey == null){
            // New keys are the current time in milliseconds, the same value as fechaMod unless the
            // clock ticks between the two calls.
            folder.setKey(currentTimestamp());
            folderDao.insert(folder);
        }
        else {
            folder.setKey(existingKey);
            folderDao.update(folder);
        }
        return folder.getKey();
    }

    /**
     * Saves a card from a form JSON with the given template, image and color. Neither folder nor
     * favorite flag is set here, so callers such as addSampleCard set them afterwards. When the
     * JSON has no keys, nothing is stored.
     */
    public static String saveCardFromJson(JSONObject card, String template, String existingKey, String imagen, String color,
                                          String newKey){
        // existingKey = null insert, existingKey = [card id] update
        // newKey = null timestamp key, newKey = [newKey] the given key
        JSONArray names = card.names();
        tarjetacDao cardDao = daoSession.getTarjetaDao();
        Tarjeta jsoncard = new Tarjeta();

        if (names.length() > 0){
            for (int i=0; i<names.length();i++){
                try {
                    String k = names.getString(i);
                    String v = card.getString(k);
                    if(k.equals(descriptionKey)) {
                        // An empty name falls back to the template title, which is also put back
                        // into the JSON so the stored data shows the same name.
                        if(v.isEmpty()) {
                            //if the user does not enter a card name, the template name is used
                            v = TemplateFormatter.getTemplateTitle(settings.getContext(), template);
                            card.put(descriptionKey, v); //le añadimos el nombre de la plantilla
                        }
                        jsoncard.setDescripcion(CardFormatter.encryptField(v));
                    }
                    else if (k.equals("Imagen")){
                        jsoncard.setImagen(v);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            jsoncard.setImagen(imagen);
            jsoncard.setColor(color);

            jsoncard.setIv(CardFormatter.defaultIv);
            jsoncard.setCodPlantilla(template);
            // The JSON is encrypted only after the loop, so a default description added there is
            // part of the stored data.
            jsoncard.setData(CardFormatter.encryptField(card.toString())); //encriptamos el JSON
            jsoncard.setFechaMod(currentTimestamp());

            // On insert newKey wins when given, as createSampleCards does with keys "0" to "9";
            // otherwise the current time in milliseconds is used. On update existingKey is kept
            // and newKey is ignored.
            if (existingKey == null){
                if(newKey==null)
                    jsoncard.setKey(currentTimestamp());//si la newKey es null usamos el timestamp
                else{
                    jsoncard.setKey(newKey);
                }

                cardDao.insert(jsoncard);
            }
            else {
                jsoncard.setKey(existingKey);
                cardDao.update(jsoncard);
            }
        }
        return jsoncard.getKey();
    }

    /**
     * Lists folders of one tipo, still encrypted. For example getFolders("T", 1) returns the
     * deletable user folders, which after createDatabase are keys 1, 2 and 3 plus any added later.
     */
    public static List<Carpeta> getFolders(String type, int deleteOption){
        folderDao = daoSession.getCarpetasDao();
        Query<Carpeta> query = null;
        // A deleteOption above 0 also filters opcionBorrar to that value. A value of 0 or less
        // returns every folder of the given tipo.
        if(deleteOption > 0)
            query = folderDao.queryBuilder().where(carpetasDao.Properties.tipo.eq(type)).where(carpetasDao.Properties.opcionBorrar.eq(Integer.valueOf(deleteOption))).build();
        else
            query = folderDao.queryBuilder().where(carpetasDao.Properties.tipo.eq(type)).build();
        return query.list();
    }



    /**
     * deletes all folders of type BC (deleted)
     * that were last modified more than preserveDays ago
     *
     */
    public static void purgeOldFolders(int preserveDays){

        Date d1 = new Date(); //Now
        Date comparisonDate = new Date();
        // DAY_IN_MILLIS is a long, so the product is computed in long and does not overflow int;
        // with preserveDays 30 the cut-off lies 2,592,000,000 ms before now.
        comparisonDate.setTime(d1.getTime() - (preserveDays * DateUtils.DAY_IN_MILLIS));
        long compDate = comparisonDate.getTime();

        folderDao = daoSession.getCarpetasDao();

        // Only BC folders are candidates, so normal and special folders are never removed here.
        Query<Carpeta> query = folderDao.queryBuilder().where(carpetasDao.Properties.tipo.eq("BC")).build();
        List<Carpeta> folders = query.list();

        if (query.list().size() > 0) //if there are folders to delete
        {
            Iterator<Carpeta> iterator = query.listIterator();
            while (iterator.hasNext()) //for each deleted folder
            {
                Carpeta datacard = iterator.next();
                try
                {
                    //last modification date
                    //the modification date is stored as String, we convert it to long
                    //to compare
                    long mDate = Long.parseLong(datacard.getFechaMod());

                    // A folder goes only when its stored time is strictly older than the cut-off;
                    // fechaMod holds milliseconds from currentTimestamp, and a value that does not
                    // parse lands in the catch and the folder stays.
                    if (mDate < compDate) //if the mod date of the folder is lower
                    //than the comparisonDate delete the folder
                    {
                        //delete folder
                        deleteFolder(datacard.getKey());
                    }
                }
                catch(NumberFormatException e) //the String cannot be converted to a long
                {

                }
            }
        }

    }

    /**
     * sets up a new database: stores the key config, creates the default folders,
     * the preferences and the sample cards
     */
    public static void createDatabase(Context ctx, String password){
        // Key setup runs in a fixed order: the password goes to CardFormatter, keys are generated,
        // and the iv, salt and data password it then reports are stored in config row "1".
        CardFormatter.setPassword(password);
        CardFormatter.generateKeys();
        m_configDao configTable = daoSession.getConfigDao();
        MConfig mconf = new MConfig();
        mconf.setKey("1");
        mconf.setIv(CardFormatter.getIv());
        mconf.setSalt(CardFormatter.getSalt());
        mconf.setDataPassword(CardFormatter.getDataPassword());
        // Insert rather than update, since a new database has no row "1" yet; saveConfig with
        // operation 1 relies on this row existing later.
        configTable.insert(mconf);
        // settings is assigned here so the JSON save methods, including the sample cards made at
        // the end, have it.
        settings = AppSettings.getInstance();
        settings.setGeneratingKeys(Boolean.valueOf(false));
        // The salt read back from the stored row is handed to CardFormatter and deriveKey runs
        // before the first encryptField call below.
        CardFormatter.setSalt(mconf.getSalt());
        CardFormatter.setPassword(CardFormatter.getPassword());
        CardFormatter.deriveKey();

        carpetasDao folderTable = daoSession.getCarpetasDao();

        //All Cards folder
        Carpeta allFolder = new Carpeta();
        // Special folders use the same string for key and tipo (TT here), opcionBorrar 0 so
        // getFolders with option 1 and findFolderIdByName leave them out, and no data JSON.
        allFolder.setKey("TT");
        allFolder.setFechaMod(currentTimestamp());
        allFolder.setDescripcion(CardFormatter.encryptField(AppUtils.getStringByName(ctx, "all_cards_folder", "string")));
        allFolder.setTipo("TT");
        allFolder.setImagen("select_all_dark");
        allFolder.setOpcionBorrar(Integer.valueOf(0));
        allFolder.setIv(CardFormatter.defaultIv);
        folderTable.insert(allFolder);

        //No Folder
        Carpeta noFolder = new Carpeta();
        // TS is the No Folder entry that purgeOldCards moves cards into when their folder is gone.
        noFolder.setKey("TS");
        noFolder.setFechaMod(currentTimestamp());
        noFolder.setDescripcion(CardFormatter.encryptField(AppUtils.getStringByName(ctx, "no_folder", "string")));
        noFolder.setTipo("TS");
        noFolder.setImagen("folder");
        noFolder.setOpcionBorrar(Integer.valueOf(0));
        noFolder.setIv(CardFormatter.defaultIv);
        folderTable.insert(noFolder);

        //Private folder
        Carpeta privateFolder = new Carpeta();
        // User folders 1, 2 and 3 are tipo T, deletable (opcionBorrar 1), and carry a data JSON
        // whose field_description matches the descripcion, the same shape saveFolderFromJson
        // writes.
        privateFolder.setKey("1");
        privateFolder.setFechaMod(currentTimestamp());
        privateFolder.setDescripcion(CardFormatter.encryptField(AppUtils.getStringByName(ctx, "private_folder", "string")));
        privateFolder.setTipo("T");
        privateFolder.setImagen("folder");
        privateFolder.setOpcionBorrar(Integer.valueOf(1));
        privateFolder.setData(CardFormatter.encryptField("{\"field_description\":\"" + AppUtils.getStringByName(ctx, "private_folder", "string") + "\"}"));
        privateFolder.setIv(CardFormatter.defaultIv);
        folderTable.insert(privateFolder);

        //Business folder
        Carpeta businessFolder = new Carpeta();
        businessFolder.setKey("2");
        businessFolder.setFechaMod(currentTimestamp());
        businessFolder.setDescripcion(CardFormatter.encryptField(AppUtils.getStringByName(ctx, "busines_folder", "string")));
        businessFolder.setTipo("T");
        businessFolder.setImagen("folder");
        businessFolder.setOpcionBorrar(Integer.valueOf(1));
        businessFolder.setData(CardFormatter.encryptField("{\"field_description\":\"" + AppUtils.getStringByName(ctx, "busines_folder", "string") + "\"}"));
        businessFolder.setIv(CardFormatter.defaultIv);
        folderTable.insert(businessFolder);

        //Samples folder
        Carpeta samplesFolder = new Carpeta();
        // Key "3" is the folder createSampleCards fills at the end of this method.
        samplesFolder.setKey("3");
        samplesFolder.setFechaMod(currentTimestamp());
        samplesFolder.setDescripcion(CardFormatter.encryptField(AppUtils.getStringByName(ctx, "samples_folder", "string")));
        samplesFolder.setTipo("T");
        samplesFolder.setImagen("folder");
        samplesFolder.setOpcionBorrar(Integer.valueOf(1));
        samplesFolder.setData(CardFormatter.encryptField("{\"field_description\":\"" + AppUtils.getStringByName(ctx, "samples_folder", "string") + "\"}"));
        samplesFolder.setIv(CardFormatter.defaultIv);
        folderTable.insert(samplesFolder);

        //Favorites folder
        Carpeta favoritesFolder = new Carpeta();
        // TF has no cards filed under it; the Favorites lists select cards by favorito instead.
        favoritesFolder.setKey("TF");
        favoritesFolder.setFechaMod(currentTimestamp());
        favoritesFolder.setDescripcion(CardFormatter.encryptField(AppUtils.getStringByName(ctx, "favorites_folder", "string")));
        favoritesFolder.setTipo("TF");
        favoritesFolder.setImagen("favorito_dark");
        favoritesFolder.setOpcionBorrar(Integer.valueOf(0));
        favoritesFolder.setIv(CardFormatter.defaultIv);
        folderTable.insert(favoritesFolder);

        //Trash folder
        Carpeta trashFolder = new Carpeta();
        // TP is the trash that moveFolderToTrash sends cards to; the All Cards and Favorites
        // queries leave it out.
        trashFolder.setKey("TP");
        trashFolder.setFechaMod(currentTimestamp());
        trashFolder.setDescripcion(CardFormatter.encryptField(AppUtils.getStringByName(ctx, "trash_folder", "string")));
        trashFolder.setTipo("TP");
        trashFolder.setImagen("borrar_dark");
        trashFolder.setOpcionBorrar(Integer.valueOf(0));
        trashFolder.setIv(CardFormatter.defaultIv);
        folderTable.insert(trashFolder);

        // Preferences and samples come last, once the folders exist; the samples go into folder
        // "3" created above.
        createDefaultPreferences(ctx);
        createSampleCards("3");
    }

    /**
     * Stores the attempts count as a string in preferences row 1, made by
     * createDefaultPreferences; when that row is missing, or the query returns more than one row,
     * nothing is written.
     */
    public static void setFailedLoginCount(String attempts){
        preferenceDao = daoSession.getPreferencesDao();
        PreferenceEntity mpent = null;
        Query<PreferenceEntity> query = preferenceDao.queryBuilder().where(m_preferencesDao.Properties.key.eq(1)).build();
        List<PreferenceEntity> result = query.list();
        if (result.size() == 1) //if the preferences row exists
        {
            Iterator<PreferenceEntity> iterator = query.listIterator();
            if (iterator.hasNext())
            {
                mpent = iterator.next();
            }
            mpent.setIntentos(attempts);
            preferenceDao.update(mpent);
        }
    }

    /**
     * moves all the cards in a folder to the Trash Folder
     * when a user deletes the folder
     */
    public static void moveFolderToTrash(String folderKey, Context ctx){
        //we move the folder cards to the trash folder
        cardDao = daoSession.getTarjetaDao();
        // Cards are found by codCarpeta equal to the folder key.
        Query<Tarjeta> query = cardDao.queryBuilder().where(tarjetacDao.Properties.codCarpeta.eq(folderKey)).build();
        List<Tarjeta> cards = query.list();
        if (cards.size() > 0) //if there are cards to move
        {
            Iterator<Tarjeta> iterator = query.listIterator();
            while (iterator.hasNext()) //for each card in the folder
            {
                // Each card is moved by key through setCardFolder, which loads it again and also
                // stamps its fechaMod with now.
                setCardFolder(iterator.next().getKey(), "TP");
            }
        }
        // check authenticated

        CloudManager cm = CloudManager.getInstance(ctx);
        // With a signed-in cloud account the folder row is kept with tipo BC, which folderExists,
        // findFolderIdByName and purgeOldFolders treat as deleted; otherwise the row is removed at
        // once.
        if(cm.isAuthenticated()){
            //marcamos la carpeta como borrada
            setFolderType(folderKey, "BC");
        }
        else{
            //lo borramos directamente
            deleteFolder(folderKey);
        }

    }

    /**
     * Moves one card by key; an unknown key does nothing. fechaMod is set to now, which restarts
     * the age purgeOldCards measures.
     */
    public static void setCardFolder(String cardKey, String folderKey){
        cardDao = daoSession.getTarjetaDao();
        Tarjeta mt = null;
        Query<Tarjeta> query = cardDao.queryBuilder().where(tarjetacDao.Properties.key.eq(cardKey)).build();
        List<Tarjeta> cards = query.list();
        if (cards.size() == 1) //if the card exists
        {
            Iterator<Tarjeta> iterator = query.listIterator();
            if (iterator.hasNext())
            {
                mt = iterator.next();
            }
            mt.setCodCarpeta(folderKey);
            mt.setFechaMod(currentTimestamp());
            cardDao.update(mt);
        }
    }

    /**
     * Replaces only the image and color of an existing card and stamps fechaMod; data and
     * description stay encrypted as stored. An unknown key does nothing.
     */
    public static void updateCardFields(String cardKey, String imagePath, String cardColor){
        cardDao = daoSession.getTarjetaDao();
        Tarjeta mt = null;
        Query<Tarjeta> query = cardDao.queryBuilder().where(tarjetacDao.Properties.key.eq(cardKey)).build();
        List<Tarjeta> cards = query.list();
        if (cards.size() == 1) //if the card exists
        {
            Iterator<Tarjeta> iterator = query.listIterator();
            if (iterator.hasNext())
            {
                mt = iterator.next();
            }
            mt.setImagen(imagePath);
            mt.setColor(cardColor);
            mt.setFechaMod(currentTimestamp());
            cardDao.update(mt);
        }
    }

    /**
     * Parses data; bad JSON is printed and the card skipped, as it is for a null folder. destKey
     * becomes the card key. The hex color goes through Color.parseColor and is stored as the
     * decimal form of the ARGB int: "#FF0000" gives 0xFFFF0000, stored as "-65536".
     */
    private static void addSampleCard(String data, String template, String imagen, String color, String folder, String destKey){
        JSONObject templatefields = null;

        try {
            templatefields = new JSONObject(data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (templatefields != null && folder != null){
            String cardkey = saveCardFromJson(templatefields, template, null, imagen, Integer.toString(Color.parseColor(color)), destKey);
            // saveCardFromJson sets neither favorito nor codCarpeta, so these two calls fill them
            // in, each as a separate update of the same row.
            setCardFavorite(cardkey, false);
            setCardFolder(cardkey, folder);
        }

    }

    /**
     * favorito is stored as the string "1" or "0"; the Favorites queries in countCardsInFolder and
     * getCardsInFolder match "1" only. An unknown key does nothing.
     */
    public static void setCardFavorite(String cardKey, boolean favorite){
        cardDao = daoSession.getTarjetaDao();
        Tarjeta mt = null;
        Query<Tarjeta> query = cardDao.queryBuilder().where(tarjetacDao.Properties.key.eq(cardKey)).build();
        List<Tarjeta> cards = query.list();
        if (cards.size() == 1) //if the card exists
        {
            Iterator<Tarjeta> iterator = query.listIterator();
            if (iterator.hasNext())
            {
                mt = iterator.next();
            }
            if(favorite){
                mt.setFavorito("1");
            }
            else{
                mt.setFavorito("0");
            }
            mt.setFechaMod(currentTimestamp());
            cardDao.update(mt);
        }
    }

    /**
     * Checks the file in the app's database directory under the name openDatabase uses. Opening
     * creates the file, so this is true after openDatabase even before createDatabase has run.
     */
    public static boolean databaseExists(Context ctx){
        File file = ctx.getDatabasePath("lanlaro.db");
        return file.exists();
    }

    /**
     * Hashes password with a fresh 10-character salt from PasswordHash and keeps the result in
     * config row "0", apart from the key material in row "1"; the iv and salt columns of this row
     * hold "0". Operation 1 updates, 2 inserts, any other value writes nothing.
     */
    public static Boolean savePasswordHash(String password, int operation){
        //operation 1 = update, 2 = insert
        Boolean r = false;
        String salt = PasswordHash.randomString(10);
        String passwordHash = PasswordHash.hash(password, salt);
        m_configDao configDao = daoSession.getConfigDao();
        MConfig mconf = new MConfig();
        mconf.setKey("0");
        mconf.setIv("0");
        mconf.setSalt("0");
        mconf.setDataPassword(passwordHash);

        if (operation == 1){
            configDao.update(mconf);
        }
        if (operation == 2){
            configDao.insert(mconf);
        }
        return r;
    }

    /**
     * Drops the singleton and the helper and database references without closing them, and clears
     * sessionPassword and startupState; daoSession and the DAO fields are kept. With
     * databaseHelper null, the next ensureDatabaseOpen builds a new helper and session.
     */
    public static void reset(){
        instance = null;
        databaseHelper = null;
        database = null;
        sessionPassword = null;
        startupState = -1;
    }

    /**
     * deletes the cards in the BC folder (deleted)
     * that were last modified more than preserveDays ago,
     * and moves cards whose folder does not exist to the no folder list
     *
     */
    public static void purgeOldCards(int preserveDays){

        Date d1 = new Date(); //Now
        Date temp = new Date();
        // The cut-off is now minus preserveDays whole days.
        temp.setTime(d1.getTime() - (preserveDays * DateUtils.DAY_IN_MILLIS));
        long comparisonDate = temp.getTime();

        cardDao = daoSession.getTarjetaDao();
        // Every card is loaded, whatever its folder.
        Query<Tarjeta> query = cardDao.queryBuilder().build();
        List<Tarjeta> cards = query.list();

        if (cards.size() > 0) //if there are cards
        {
            Iterator<Tarjeta> iterator = query.listIterator();
            while (iterator.hasNext()) //for each card
            {
                // A card in BC goes through the age check; any other card whose folder row is
                // missing or has become BC, per folderExists, is moved to TS, so after
                // deleteFolder its cards show under No Folder. Special folders such as TP exist as
                // rows, so their cards stay.
                Tarjeta card = iterator.next();
                //delete the card if its in the BC cards folder
                if(card.getCodCarpeta().equals("BC")){
                    //last modification date < comparisonDate? delete the card
                    try {
                        long mDate = Long.parseLong(card.getFechaMod());
                        // Strict comparison: a card stamped exactly at the cut-off survives, and
                        // one whose time does not parse is kept by the catch.
                        if (mDate < comparisonDate ){
                            deleteCard(card.getKey());
                        }
                    } catch(NumberFormatException e) {
                        //the String cannot be converted to a long
                        //do nothing
                    }
                }
                else{
                    //the folder does not exist?
                    if(!folderExists(card.getCodCarpeta())){
                        //move the card to the no folder list
                        setCardFolder(card.getKey(), "TS");
                    }
                }

            }
        }

    }

    /**
     * CardRepository.createDefaultPreferences()
     * creates the default preferences row
     */
    public static void createDefaultPreferences(Context ctx){
        // This row with key "1" is the one setFailedLoginCount and getFailedLoginCount look up.
        // The attempts count starts at "0".
        preferenceDao = daoSession.getPreferencesDao();
        PreferenceEntity mpent = new PreferenceEntity();
        mpent.setKey("1");
        mpent.setIntentos("0");
        preferenceDao.insert(mpent);
    }

    /**
     * Deletes by key with one SQL DELETE; a key with no row does nothing. Entities already loaded
     * are not detached from the session's cache.
     */
    public static void deleteCard(String cardKey){
        cardDao = daoSession.getTarjetaDao();
        cardDao.queryBuilder().where(tarjetacDao.Properties.key.eq(cardKey)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Loads the folder through getFolder, changes only tipo and fechaMod, and writes it back; the
     * new stamp is the age purgeOldFolders later checks for BC folders.
     */
    private static void setFolderType(String folderKey, String type){
        folderDao = daoSession.getCarpetasDao();
        Carpeta mf = getFolder(folderKey);
        mf.setTipo(type); // The type of a folder shows its status: BC deleted, T normal state
        mf.setFechaMod(currentTimestamp());
        folderDao.update(mf);
    }

    /**
     * Removes only the folder row; its cards keep their codCarpeta, and purgeOldCards later moves
     * them to TS.
     */
    private static void deleteFolder(String folderKey){
        folderDao = daoSession.getCarpetasDao();
        folderDao.queryBuilder().where(carpetasDao.Properties.key.eq(folderKey)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Lookup is delegated to CardFolderQueries with the session and the cached folderDao.
     */
    public static Carpeta getFolder(String key){
        return CardFolderQueries.findFolderByKey(daoSession, folderDao, key);
    }

    /**
     * Returns the decrypted name of the folder on screen, or "" when no row has currentFolderId.
     */
    public static String getFolderName(Context context){
        // The lookup uses currentFolderId, whose first value matches the "TT" key created in
        // createDatabase.
        Carpeta folder = getFolder(currentFolderId);
        String folderName = "";
        if(folder != null){
            String rawName = folder.getDescripcion();
            folderName = CardFormatter.decryptField(rawName, folder.getIv());
            // For the four special tipos the stored name is overridden by the string resource read
            // now, so those names follow the current language, while a user folder keeps the name
            // saved with it.
            if(folder.getTipo().equals("TT")){
                folderName = AppUtils.getStringByName(context, "all_cards_folder", "string");
            }
            if(folder.getTipo().equals("TS")){
                folderName = AppUtils.getStringByName(context, "no_folder", "string");
            }
            if(folder.getTipo().equals("TF")){
                folderName = AppUtils.getStringByName(context, "favorites_folder", "string");
            }
            if(folder.getTipo().equals("TP")){
                folderName = AppUtils.getStringByName(context, "trash_folder", "string");
            }
        }
        return folderName;
    }

    /**
     * Also stores ctx in the shared settings, which the JSON save methods read. Example: database
     * file present and sessionPassword null gives 2.
     */
    public int getStartupState(Context ctx){
        settings = AppSettings.getInstance();
        settings.setContext(ctx);

        //Check if the app is being run the first time
        Boolean firstRun = !databaseExists(ctx);

        //returns 0 = normal startup
        //returns 1 = first time run
        //returns 2 = no active folder
        if (firstRun){
            return 1;
        }
        else{
            // sessionPassword is also cleared by reset(), so after a reset this returns 2.
            if (sessionPassword == null){
                return 2;
            }
            else{
                return 0;
            }
        }
    }

    /**
     * Needs databaseHelper to be set, so call it after openDatabase or ensureDatabaseOpen and
     * before reset.
     */
    public static void close(){
        databaseHelper.close();
    }

    /**
     * CardRepository.folderExists(String key)
     * returns true if the folder exists and is not deleted
     * false otherwise
     */
    public static Boolean folderExists(String key){
        Boolean exists = false;
        folderDao = daoSession.getCarpetasDao();
        // A null key gives false without running a query.
        if (key != null){
            // Both conditions apply: a row with tipo BC counts as absent, so a folder marked
            // deleted by moveFolderToTrash is treated like a removed one.
            Query<Carpeta> query = folderDao.queryBuilder().where(carpetasDao.Properties.key.eq(key)).where(carpetasDao.Properties.tipo.notEq("BC")).build();
            List<Carpeta> folders = query.list();
            if (query.list().size() == 1) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Reads the attempts string set by setFailedLoginCount; returns null when preferences row 1 is
     * missing or the query matches more than one row.
     */
    public static String getFailedLoginCount(){
        preferenceDao = daoSession.getPreferencesDao();
        PreferenceEntity mpent = null;
        String m_attempts = null;
        Query<PreferenceEntity> query = preferenceDao.queryBuilder().where(m_preferencesDao.Properties.key.eq(1)).build();
        List<PreferenceEntity> result = query.list();
        if (result.size() == 1) //if the preferences row exists
        {
            Iterator<PreferenceEntity> iterator = query.listIterator();
            if (iterator.hasNext())
            {
                mpent = iterator.next();
            }
            m_attempts = mpent.getIntentos();
        }
        return m_attempts;
    }

    /**
     * Counts every row, cards in TP and BC included, unlike countCardsInFolder("TT").
     */
    public static long countCards(){
        cardDao = daoSession.getTarjetaDao();
        CountQuery<Tarjeta> query = cardDao.queryBuilder().buildCount();
        return query.count();
    }

    /**
     * Only deletable, non-BC folders are checked, so special folder names never match. Each
     * description is decrypted and compared exactly, case included; when two folders share a name
     * the first in query order wins. Returns null for a null name or no match.
     */
    public static String findFolderIdByName(String folderName){
        folderDao = daoSession.getCarpetasDao();
        String idCarpeta = null;
        if (folderName != null){
            Query<Carpeta> query = folderDao.queryBuilder().where(carpetasDao.Properties.tipo.notEq("BC")).where(carpetasDao.Properties.opcionBorrar.eq(1)).build();
            List<Carpeta> folders = query.list();
            if (query.list().size() > 0) {
                Iterator<Carpeta> iterator = query.listIterator();
                while (iterator.hasNext()) {
                    Carpeta folder = iterator.next();
                    String decryptedString = CardFormatter.decryptField(folder.getDescripcion(), folder.getIv());
                    if (decryptedString.equals(folderName)){
                        idCarpeta = folder.getKey();
                        break;
                    }
                }
            }
        }
        return idCarpeta;
    }

    /** CardRepository.openDatabase() - opens cards database **/
    public static void openDatabase(Context ctx){
        databaseHelper = new DaoMaster.DevOpenHelper(ctx, "lanlaro.db", null);
        // getWritableDatabase creates the file if it is missing, which makes databaseExists true
        // from then on.
        database = databaseHelper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
    }

    /**
     * TT and TF are matched by filters rather than by codCarpeta. Example: a favorite card in
     * folder 2 counts under 2, TT and TF; once moved to TP it counts only under TP.
     */
    public static long countCardsInFolder(String key){
        cardDao = daoSession.getTarjetaDao();
        CountQuery<Tarjeta> cquery;

        if (key.equals("TT")) // All Cards
            cquery = cardDao.queryBuilder().where(tarjetacDao.Properties.codCarpeta.notEq("TP")).where(tarjetacDao.Properties.codCarpeta.notEq("BC")).buildCount(); //All Except Recycle Bin and deleted
        else if (key.equals("TF")) // Favorites
            cquery = cardDao.queryBuilder().where(tarjetacDao.Properties.favorito.eq("1")).where(tarjetacDao.Properties.codCarpeta.notEq("BC")).where(tarjetacDao.Properties.codCarpeta.notEq("TP")).buildCount();
        else
            cquery = cardDao.queryBuilder().where(tarjetacDao.Properties.codCarpeta.eq(key)).buildCount();

        return cquery.count();
    }

    /**
     * Uses the same three filters as countCardsInFolder, so a list and its count agree; the rows
     * come back with encrypted fields.
     */
    public static List<Tarjeta> getCardsInFolder(String key){
        cardDao = daoSession.getTarjetaDao();
        Query<Tarjeta> query;

        if (key.equals("TT")) // All Cards
            query = cardDao.queryBuilder().where(tarjetacDao.Properties.codCarpeta.notEq("TP")).where(tarjetacDao.Properties.codCarpeta.notEq("BC")).build(); //All Except Recycle Bin and deleted
        else if (key.equals("TF")) // Favorites
            query = cardDao.queryBuilder().where(tarjetacDao.Properties.favorito.eq("1")).where(tarjetacDao.Properties.codCarpeta.notEq("BC")).where(tarjetacDao.Properties.codCarpeta.notEq("TP")).build();
        else
            query = cardDao.queryBuilder().where(tarjetacDao.Properties.codCarpeta.eq(key)).build();

        return query.list();
    }

    /**
     * Map building is delegated to CardFolderQueries with the cached folderDao as last assigned.
     */
    public static HashMap<String, String> getFolderMap(){
        return CardFolderQueries.loadFolderMap(daoSession, folderDao);
    }

    /**
     * Map building is delegated to CardFolderQueries with the cached cardDao as last assigned.
     */
    public static HashMap<String, String> getCardMap(){
        return CardFolderQueries.loadCardMap(daoSession, cardDao);
    }

    /**
     * Returns the config row with this key, or null when none or more than one match; row "1"
     * holds key material and row "0" the password hash.
     */
    public static MConfig getConfig(String key) {
        MConfig mconf = null;
        configDao = daoSession.getConfigDao();
        Query<MConfig> query = configDao.queryBuilder().where(m_configDao.Properties.key.eq(key)).build();
        List<MConfig> result = query.list();
        if (result.size() == 1) //if there is a saved config
        {
            Iterator<MConfig> iterator = query.listIterator();
            if (iterator.hasNext())
            {
                mconf = iterator.next();
            }
        }
        return mconf;
    }

    /**
     * duplicates a card and returns the key of the new card
     */
    public static String duplicateCard(String cardKey){
        cardDao = daoSession.getTarjetaDao();
        //seek the original card
        Tarjeta mt = null;
        String newCardKey = null;
        Query<Tarjeta> query = cardDao.queryBuilder().where(tarjetacDao.Properties.key.eq(cardKey)).build();
        List<Tarjeta> cards = query.list();
        // A source key with no row returns null and writes nothing.
        if (cards.size() == 1) //if the card exists
        {
            Iterator<Tarjeta> iterator = query.listIterator();
            if (iterator.hasNext())
            {
                mt = iterator.next();
            }

            Tarjeta newcard = new Tarjeta();
            // The copy gets a new timestamp key, moved past keys already taken, so several copies
            // made in the same millisecond do not collide. data, descripcion and iv are copied still
            // encrypted, so the ciphertext stays readable with the copied iv.
            String copyKey = currentTimestamp();
            while (getCard(copyKey) != null) copyKey = String.valueOf(Long.parseLong(copyKey) + 1);
            newcard.setKey(copyKey );
            // The copy stays in the same folder with the same template, favorite flag, image and
            // color.
            newcard.setCodCarpeta(mt.getCodCarpeta());
            newcard.setCodPlantilla(mt.getCodPlantilla());
            newcard.setData(mt.getData());
            newcard.setDescripcion(mt.getDescripcion());
            newcard.setFavorito(mt.getFavorito());
            // fechaMod is read from the clock again, so it can be a millisecond later than the key
            // or differ from a key bumped by the loop above.
            newcard.setFechaMod(currentTimestamp());
            newcard.setImagen(mt.getImagen());
            newcard.setColor(mt.getColor());
            newcard.setIv(mt.getIv());

            //save the card
            cardDao.insert(newcard);
            newCardKey = newcard.getKey();
        }
        return newCardKey;
    }

    /**
     * Opens only while databaseHelper is null, so repeated calls reuse one session; after reset
     * the next call opens again.
     */
    public static void ensureDatabaseOpen(Context context){
        if (databaseHelper == null){
            databaseHelper = new DaoMaster.DevOpenHelper(context, "lanlaro.db", null);
            database = databaseHelper.getWritableDatabase();
            daoMaster = new DaoMaster(database);
            daoSession = daoMaster.newSession();
        }
    }

    /**
     * duplicateCard's key loop stops at the first key for which this returns null.
     */
    public static Tarjeta getCard(String key){
        return CardFolderQueries.findCardByKey(daoSession, cardDao, key);
    }

    /**
     * Milliseconds since the epoch as a decimal string, used for new keys and for fechaMod; the
     * purge methods parse it back with Long.parseLong and duplicateCard adds 1 to it.
     */
    private static String currentTimestamp(){
        return String.valueOf(System.currentTimeMillis());
    }

    //creates the sample cards in the given folder
    public static void createSampleCards(String destKey){
        // Slot i of the four arrays describes one card: JSON data, template code, image path and
        // hex color. The loop at the end saves card i with key String.valueOf(i), so keys run "0"
        // to "9", all in folder destKey.
        String template = null;
        String sdata = null;
        String imagen = null;
        String color = null;

        // All four arrays are sized 10 and every slot gets filled; adding a sample means growing
        // all four together, since the loop walks cards.length.
        String[] cards = new String[10];
        String[] layouts = new String[10];
        String[] images = new String[10];
        String[] colors = new String[10];

        //sample Yahoo card
        sdata = "{\"field_description\":\"Yahoo Account (Sample)\",\"login_username_field\":\"john.doe@mail.example\",\"login_password_field\":\"V5T18P3$u31\",\"url_url_field\":\"www.yahoo.com\",\"notes_tab\":\"The word 'yahoo' is an acronym for 'Yet Another Hierarchical Officious Oracle'.\"}";
        template = "T01";
        imagen = "images/yahoo.png";
        color = "#650E6C";

        cards[0] = sdata;
        layouts[0] = template;
        images[0] = imagen;
        colors[0] = color;

        //sample Facebook card
        sdata = "{\"field_description\":\"Facebook (Sample)\",\"login_username_field\":\"john.doe@mail.example\",\"login_password_field\":\"r42WRkD225Hlw2l\",\"notes_tab\":\"Facebook account sample note\"}";
        template = "T03";
        imagen = "images/facebook.png";
        color = "#3C5A98";

        cards[1] = sdata;
        layouts[1] = template;
        images[1] = imagen;
        colors[1] = color;

        //sample Note card
        sdata = "{\"field_description\":\"Note (Sample)\",\"notes_tab\":\"But I must explain to you how all this mistaken idea of denouncing of a pleasure and praising pain was born and I will give you a complete account of the system, and expound the actual teachings of the great explorer of the truth, the master-builder of human happiness. No one rejects, dislikes, or avoids pleasure itself, because it is pleasure, but because those who do not know how to pursue pleasure rationally encounter consequences that are extremely painful. Nor again is there anyone who loves or pursues or desires to obtain pain of itself, because it is pain, but occasionally circumstances occur in which toil and pain can procure him some great pleasure. To take a trivial example, which of us ever undertakes laborious physical exercise, except to obtain some advantage from it? But who has any right to find fault with a man who chooses to enjoy a pleasure that has no annoying consequences, or one who avoids a pain that produces no resultant pleasure? - Wikipedia\"}";
        template = "T08";
        imagen = "templates/notepad.png";
        color = "#E00000";

        cards[2] = sdata;
        layouts[2] = template;
        images[2] = imagen;
        colors[2] = color;

        //sample GPS Location card
        sdata = "{\"field_description\":\"GPS Location (Sample)\",\"latitude_gps_field\":\"41.505331\",\"longitude_gps_field\":\"-4.995775\",\"label_wgs84_dm_gps_field\":\"\",\"latitude_wgs84_dm_n_gps_field\":\"41 30,320\",\"longitude_wgs84_dm_w_gps_field\":\"4 59 747\",\"label_wgs84_dms_gps_field\":\"\",\"latitude_wgs84_dms_n_gps_field\":\"41 30 19\",\"longitude_wgs84_dms_w_gps_field\":\"4 59 44\",\"label_map_link_gps_field\":\"\",\"url_map_gps_field\":\"http://maps.google.fr/maps?bav=on.2,or.r_qf.&bvm=bv.48340889,d.ZGU&biw=1745&bih=868&q=tordesillas+espa%C3%B1a&um=1&ie=UTF-8&hq=&hnear=0xd4760970f1e57fb:0x9eb96551a3d8b8b7,Tordesillas,+Valladolid,+Espa%C3%B1a&gl=fr&sa=X&ei=D0XMUY6PHIi0hAe8zoHwCA&ved=0CI0BELYD\",\"notes_tab\":\"Tordesillas is a town and municipality in the province of Valladolid, Castile and Le\u00f3n, central Spain. It is located 25 km southwest of the provincial capital, Valladolid at an elevation of 704 metres. The population was c. 9,000 in 2009. - Wikipedia\"}";
        template = "T14";
        imagen = "templates/gps.png";
        color = "#0094FF";

        cards[3] = sdata;
        layouts[3] = template;
        images[3] = imagen;
        colors[3] = color;

        //sample Wi-Fi card
        sdata = "{\"field_description\":\"WIFI Network (Sample)\",\"wifi_network_ssid\":\"BTHomeHub2-ABCD\",\"wifi_security\":\"wifi_security_wep\",\"wifi_password\":\"9957AF4A793605440E4C81C420\",\"label_wifi_proxy_settings\":\"\",\"wifi_proxy_hostname\":\"proxy.network.example\",\"wifi_proxy_port\":\"8080\",\"wifi_ip_settings\":\"wifi_ip_settings_static\",\"notes_tab\":\"Wi-Fi (also spelled Wifi or WiFi) is a popular technology that allows an electronic device to exchange data wirelessly (using radio waves) over a computer network, including high-speed Internet connections. - Wikipedia\"}\t\t\t\t";
        template = "T05";
        imagen = "templates/wifi.png";
        color = "#7F0000";

        cards[4] = sdata;
        layouts[4] = template;
        images[4] = imagen;
        colors[4] = color;

        //sample Instant Messenger card
        sdata = "{\"field_description\":\"Google Hangouts (Sample)\",\"instant_msn_type\":\"instant_msn_type_field_Gtalk\",\"instant_msn_username_field\":\"john.doe@chat.example\",\"instant_msn_password_field\":\"6k21Z3Y4d56UIf2\",\"instant_msn_server_field\":\"talk.google.com\",\"instant_msn_port_number_field\":\"5323\",\"notes_tab\":\"Google+ Hangouts is an instant messaging and video chat platform developed by Google, which launched on May 15, 2013 during the keynote of its I/O development conference. It replaced three messaging products that Google had implemented concurrently within its services, including Talk, Google+ Messenger, and Hangouts, a video chat system present within Google+. - Wikipedia\"}";
        template = "T10";
        imagen = "images/hangouts.png";
        color = "#57AD42";

        cards[5] = sdata;
        layouts[5] = template;
        images[5] = imagen;
        colors[5] = color;

        //sample Credit Card card
        sdata = "{\"field_description\":\"American Express (Sample)\",\"bank_field\":\"Bank of America\",\"number_field\":\"3774 345678 95006\",\"owner_field\":\"John Doe\",\"expires_field\":\"06/14\",\"cvv_field\":\"775\",\"password_pinfield\":\"5458\",\"phone_cancel_field\":\"1-336-555-0111\",\"type_prompt\":\"credit_card_1\",\"notes_tab\":\"Credit card sample note\"}";
        template = "T00";
        imagen = "images/amex.png";
        color = "#0026FF";

        cards[6] = sdata;
        layouts[6] = template;
        images[6] = imagen;
        colors[6] = color;

        //sample Combination Lock card
        sdata = "{\"field_description\":\"Combination Lock (Sample)\",\"code_password_field\":\"954\",\"notes_tab\":\"Combination Lock sample note\"}";
        template = "T04";
        imagen = "templates/candado.png";
        color = "#FFD800";

        cards[7] = sdata;
        layouts[7] = template;
        images[7] = imagen;
        colors[7] = color;

        //sample URL card
        sdata = "{\"field_description\":\"Wikipedia URL (Sample)\",\"url_url_field\":\"www.wikipedia.org\",\"notes_tab\":\"Wikipedia is a collaboratively edited, multilingual, free Internet encyclopedia supported by the non-profit Wikimedia Foundation. Wikipedia's 30 million articles in 286 languages, including over 4.2 million in the English Wikipedia, are written collaboratively by volunteers around the world. Almost all of its articles can be edited by anyone having access to the site and not being blocked. It has become the largest and most popular general reference work on the Internet, ranking seventh globally among all websites on Alexa as of June 2013, and having an estimated 365 million readers worldwide. - Wikipedia\"}";
        template = "T15";
        imagen = "templates/link.png";
        color = "#57007F";

        cards[8] = sdata;
        layouts[8] = template;
        images[8] = imagen;
        colors[8] = color;

        //sample Contact card
        sdata = "{\"field_description\":\"Contact (Sample)\",\"name_contact_label_field\":\"\",\"prefix_contact_field\":\"\",\"first_name_contact_field\":\"Jane\",\"middle_name_contact_field\":\"\",\"last_name_contact_field\":\"Roe\",\"suffix_name_contact_field\":\"\",\"phonetic_name_contact_field\":\"\",\"dates_contact_label_field\":\"\",\"birthday_contact_field\":\"05/07/1978\",\"anniversary_contact_field\":\"07/09/2001\",\"phones_contact_label_field\":\"\",\"default_tlf_contact_field\":\"555-555-5555\",\"home_tlf_contact_field\":\"407-555-0131\",\"cell_tlf_contact_field\":\"555-555-5555\",\"business_tlf_contact_field\":\"407-555-0106\",\"job_contact_label_field\":\"\",\"jobtitle_contact_field\":\"Solution Architect\",\"department_contact_field\":\"Sales\",\"company_contact_field\":\"Example Industries Inc\",\"addresses_contact_label_field\":\"\",\"street_addr_contact_field\":\"123 Sample Street\",\"po_box_addr_contact_field\":\"\",\"neighborhood_addr_contact_field\":\"Sample District\",\"city_addr_contact_field\":\"Orlando\",\"state_prov_addr_contact_field\":\"FL\",\"zip_codpostal_addr_contact_field\":\"32809\",\"country_addr_contact_field\":\"USA\",\"internet_contact_label_field\":\"\",\"mail_contact_field\":\"jane@roe.example\",\"url_home_page_contact_field\":\"http://www.janeroe.example\",\"nickname_contact_field\":\"JaneR\",\"instant_msn_contact_label_field\":\"jane_44@mail.example\",\"instant_msn_type_field_Gtalk\":\"jane_44@chat.example\",\"notes_tab\":\"Contact sample note\"}";
        template = "T17";
        imagen = "images/user_woman.png";
        color = "#FF006E";

        cards[9] = sdata;
        layouts[9] = template;
        images[9] = imagen;
        colors[9] = color;

        // Each call goes through addSampleCard, which also clears the favorite flag and sets the
        // folder of the new card.
        for (int i = 0; i < cards.length; i++){
            addSampleCard(cards[i], layouts[i], images[i], colors[i], destKey, String.valueOf(i));
        }

    }

}
