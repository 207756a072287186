/*
 * Builds one of two AlertDialogs, chosen by the nombre argument: for SeleccionTipoTarjeta a plain
 * list of card template titles, otherwise a single-choice list of the user's folders. The folder
 * click handler acts on the chosen folder key according to which screen opened the picker. The
 * names array and the click handler share the same folders list, so a clicked index maps straight
 * back to its Carpeta. Every folder branch ends by dismissing the dialog.
 */
package com.lanlaro.lite.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.CardFormatter;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.Formularios;
import com.lanlaro.lite.main.ItemDetailActivity;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.ItemListFragment;
import com.lanlaro.lite.orm.Carpeta;

import java.util.List;

/**
 * Picks a card template or a user folder for the screen named by the "nombre" argument;
 * "cod_carpeta" is the folder shown as chosen.
 */
public class FolderPickerFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		final String nombre = getArguments().getString("nombre");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		if ("SeleccionTipoTarjeta".equals(nombre)) {
			// Titles follow TemplateFormatter.templates index for index, so the clicked position
			// passed to openFormTemplate identifies the template.
			String[] titles = new String[TemplateFormatter.templates.length];
			for (int i = 0; i < titles.length; i++) {
				titles[i] = TemplateFormatter.getTemplateTitle(activity, TemplateFormatter.templates[i]);
			}
			builder.setTitle(R.string.select_template_title);
			builder.setItems(titles, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((ItemListActivity) activity).openFormTemplate(which);
				}
			});
			return builder.create();
		}

		final List<Carpeta> folders = CardRepository.getFolders("T", 1);
		String selected = getArguments().getString("cod_carpeta");
		String[] names = new String[folders.size()];
		// Stays -1 when no folder key equals cod_carpeta or the argument is absent, which leaves
		// no row checked.
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			Carpeta folder = folders.get(i);
			// Folder names are stored encrypted and each decrypts with its own IV; a failure shows
			// as an empty name.
			names[i] = CardFormatter.decryptField(folder.getDescripcion(), folder.getIv());
			if (folder.getKey().equals(selected)) checked = i;
		}
		builder.setTitle(R.string.select_folder_title);
		builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Carpeta folder = folders.get(which);
				String key = folder.getKey();
				if ("ItemListActivityRem".equals(nombre)) {
					CardRepository.moveFolderToTrash(key, activity);
					ItemListFragment list = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
					String shown = CardRepository.currentFolderId;
					// The trashed folder may be the one on screen; if the shown folder no longer
					// exists, the list falls back to "TT".
					list.reloadList(CardRepository.folderExists(shown) ? shown : "TT", null);
				} else if ("ItemListActivityMod".equals(nombre)) {
					Bundle bundle = new Bundle();
					// Opens the folder editor with the folder template TFD, the decrypted folder
					// data and its icon.
					bundle.putString("template", "TFD");
					bundle.putString("tipo", "carpeta");
					bundle.putString("_id", key);
					bundle.putString("datos", CardFormatter.decryptField(folder.getData(), folder.getIv()));
					bundle.putString("_icono", folder.getImagen());
					Intent i = new Intent(activity, Formularios.class);
					i.putExtras(bundle);
					// ItemListActivity tells the form's replies apart by result code.
					activity.startActivityForResult(i, 100);
				} else if ("ItemListFragment".equals(nombre)) {
					((ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list)).moveSelectedToFolder(key);
				} else if ("ItemDetailActivity".equals(nombre)) {
					((ItemDetailActivity) activity).moveToFolder(key);
				} else if ("Formularios".equals(nombre)) {
					((Formularios) activity).CARPETA = key;
				}
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
