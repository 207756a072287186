package com.lanlaro.lite.main;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lanlaro.lite.R;
import com.lanlaro.lite.activities.AppConfig;
import com.lanlaro.lite.dialogs.FolderPickerFragment;
import com.lanlaro.lite.util.DisplayUtils;

/**
 * Editor for a card or a folder. It returns result 3 after a folder save and 4 after a card save.
 */
public class Formularios extends AppConfig {

	public static int screenWidth;
	public static int screenHeight;
	private String dataModified = "0";
	private String plantilla = null;
    private String _ID = null;
    private String FAV= null;
    public String CARPETA = null;
    public String carpeta_actual = null;
    private String extra_data = null;
    private String _returnID = null;
    boolean isFav = false;
    
    /**
     * Does not finish the activity; callers call finish() after it. The CARPETA parameter hides
     * the field of the same name, which is left unchanged.
     */
    private void saveCard (String CARPETA) {
    	_returnID = CardRepository.saveCardFromJson(
    			getFormFields(),
    			plantilla,
    			_ID,
    			iconName,
    			colorName,
    			null
    			);
    	
    	dataModified = "1";
    	CardRepository.setCardFavorite(_returnID, isFav);
    	// A card without a folder is stored in "TS".
    	if (CARPETA == null) CARPETA = "TS";
    	CardRepository.setCardFolder(_returnID, CARPETA);
    
		Intent i = new Intent();
		i.putExtra("datos_modificados",dataModified);
		// Compares references: the all-cards id is returned only when the folder is still the
		// String object read from the extras. A null folder already became "TS" above and is
		// returned as is.
		i.putExtra("carpeta", carpeta_actual == CARPETA ? CardRepository.currentFolderId : CARPETA);
		setResult(4, i);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//obtenemos el ancho y alto de la pantalla
		Point size = DisplayUtils.getScreenSize(this);
	    // Screen size is kept in static fields, so the last created instance sets it for all.
	    screenWidth = size.x;
	    screenHeight = size.y;

		//comprobamos si vienen datos Extra
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			plantilla = extras.getString("template"); //La plantilla en uso
			this.rowType = extras.getString("tipo");
			_ID = extras.getString("_id");
			FAV = extras.getString("_favorito");
			CARPETA = extras.getString("_carpeta");
			
			//cogemos el icono y el color y los guardamos para usarlo mas adelante
	    	iconName = extras.getString("_icono");
	    	colorName = extras.getString("_color");
	    	
	    	// Keeps the incoming folder for the comparison in saveCard.
	    	carpeta_actual = CARPETA;
			
			// The form is built from the template before the card data is loaded.
			if(plantilla !=null && !plantilla.isEmpty()){
				//Guardamos el nombre de la plantilla
				this.templateName = plantilla;
				this.buildForm(AppConfig.readTemplate(this, plantilla));
			}
			
			//Cargamos los datos de la ficha
			extra_data = extras.getString("datos");
			if(extra_data !=null && !extra_data.isEmpty()){
				this.loadFormData(extra_data);
			}
		}
		
		// Mostramos el icon de back
    	getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only "1" marks a favorite. A missing flag leaves isFav false.
		if (FAV != null) isFav = FAV.equals("1") ? true : false;
		
		MenuItem item = menu.add(0, 0, 0, R.string.save_title).setIcon(R.drawable.ic_action_guardar);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	// Folders get only the save item. Ids 0, 2 and 3 must match onMenuItemSelected.
    	if (!rowType.equals("carpeta")) {
    		item = menu.add(0, 2, 0, R.string.set_labels_command).setIcon(R.drawable.carpeta);
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	}
		
		if (!rowType.equals("carpeta")) {
			item =  menu.add(0, 3, 0, R.string.favorite_field).setIcon(isFav ? R.drawable.favo_2 : R.drawable.nofavo_2);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The card's URL and description handed to the icon search are cleared when this screen
		// closes; a rotation keeps them for the icon picker it restores.
		if (isFinishing()) {
			AppSettings.iconSearchUrl = null;
			AppSettings.iconSearchDescription = null;
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return r;
			
			case 0: // Save
				if (rowType.equals("carpeta")) {
					
					// normalize icon name
					if (iconName.isEmpty()) {
						iconName = "folder";
					} else {
						iconName = iconName.replace("folders/", "");
			    		iconName = iconName.replace(".png", "");
					}
					
					//actualizamos la base de datos
					_returnID = CardRepository.saveFolderFromJson(getFormFields(), _ID, iconName);
					dataModified = "1";

					Intent respuesta = new Intent();
					respuesta.putExtra("datos_modificados",dataModified);
					respuesta.putExtra("carpeta", _returnID);
					setResult(3,respuesta);
					finish();
				} else {
					saveCard(CARPETA);
					finish();
				}
				break;
				
			case 2: // Set Folder
				// The picker receives the caller name and the current folder code.
				android.support.v4.app.DialogFragment folderPicker = new FolderPickerFragment();
	    		Bundle pickerArgs = new Bundle();
	    		pickerArgs.putString("nombre", "Formularios");
	    		pickerArgs.putString("cod_carpeta", CARPETA);
				folderPicker.setArguments(pickerArgs);
	    		folderPicker.show(getSupportFragmentManager(),"Formularios");
				break;
			
			case 3: // Set Fav.
				// The toggle changes only the icon. The flag is stored on save through
				// setCardFavorite.
				isFav = (isFav) ? false : true; 
				item.setIcon(isFav ? R.drawable.favo_2 : R.drawable.nofavo_2);
				break;
			
			default:
				break;
		}
		// Every item except home, which returns early, also goes to the superclass.
		r = super.onMenuItemSelected(featureId, item);
		return r;
	}
} //Final de la clase
