/*
 * Builds an editor form at run time from a JSON template, fills it from a record's saved JSON,
 * reads it back out, and keeps the record's icon and colour. buildForm must run first: it fills
 * formViews (each field key with its view, in display order) and choiceValues (the raw string
 * names behind each spinner), and loadFormData and getFormFields then walk both maps. The icon
 * picker and the password generator are dialogs that answer through onIconSelected and
 * onPasswordGenerated. The password dialog receives only an EditText id, which is why text fields
 * are given ids.
 */
package com.lanlaro.lite.activities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.dialogs.ImageSearchDialog;
import com.lanlaro.lite.dialogs.PasswordGenerateDialog;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.BaseFragmentActivity;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.util.AppUtils;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The form engine the card and folder editor (Formularios) runs on. A template (assets/forms/CODE.json)
 * is a JSON object with one entry per field, {orderKey: n, labelKey: "string name"[, spinnerKey: ["value
 * string names"]]}, and one skipKey entry that is no field ({"title": "string name"}). A field key holding
 * "label" is a group heading.
 */
public class AppConfig extends BaseFragmentActivity {

	public static String skipKey = "template";
	public static String labelKey = "label";
	public static String orderKey = "order";
	public static String spinnerKey = "values";

	/** "tarjeta" or "carpeta". */
	public String rowType = null;
	public String templateName = null;
	/** The asset path (or URL, or folder icon name) of the icon; "" for none. */
	public String iconName = "";
	/** The icon colour, a decimal colour int as text. */
	public String colorName = null;

	private LinearLayout formLayout = null;
	private ImageView iconView = null;
	/** Each template field in template order: its EditText, its Spinner, or null for a heading. */
	private final Map<String, View> formViews = new LinkedHashMap<>();
	/**
	 * Spinner fields' raw value names, index-aligned with the texts the spinner shows, so a saved
	 * value maps to a position and a position maps back to a value.
	 */
	private final Map<String, JSONArray> choiceValues = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formulario);
		formLayout = (LinearLayout) findViewById(R.id.form_fields);
		iconView = (ImageView) findViewById(R.id.form_icon);
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openIconPicker();
			}
		});
	}

	/** The JSON text of template {@code code}; "{}" when there is none. */
	public static String readTemplate(Context context, String code) {
		// Any IOException, a missing asset included, gives "{}": buildForm then adds no rows and
		// getTemplateTitle falls back to the code.
		try {
			InputStream in = context.getAssets().open("forms/" + code + ".json");
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "{}";
		}
	}

	/** Adds to the form a row for each field of the template, in template order. */
	public void buildForm(String json) {
		// showIcon calls isEmpty on iconName, so a null name is turned into "" first.
		if (iconName == null) iconName = "";
		showIcon();
		try {
			JSONObject template = new JSONObject(json);
			JSONArray names = template.names();
			Map<String, Integer> order = new HashMap<>();
			// The names != null test covers an empty template, where names() gives null. An entry
			// without orderKey throws here, before any row has been added.
			for (int i = 0; names != null && i < names.length(); i++) {
				if (!names.getString(i).equals(skipKey)) {
					order.put(names.getString(i), template.getJSONObject(names.getString(i)).getInt(orderKey));
				}
			}
			// Rows are added in the order sortByValue returns the entries of the order map.
			for (Map.Entry<String, Integer> entry : AppUtils.sortByValue(order)) {
				final String key = entry.getKey();
				JSONObject field = template.getJSONObject(key);
				TextView title = new TextView(this);
				title.setText(AppUtils.getStringByName(this, field.getString(labelKey), "string"));
				formLayout.addView(title);

				// Headings are stored with a null view, so loadFormData skips them and
				// getFormFields saves them as "".
				if (key.contains("label")) {
					title.setTypeface(null, Typeface.BOLD);
					formViews.put(key, null);
				} else if (field.has(spinnerKey)) {
					JSONArray values = field.getJSONArray(spinnerKey);
					List<String> texts = new ArrayList<>();
					for (int i = 0; i < values.length(); i++) {
						texts.add(AppUtils.getStringByName(this, values.getString(i), "string"));
					}
					Spinner spinner = new Spinner(this);
					spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, texts));
					choiceValues.put(key, values);
					formViews.put(key, spinner);
					formLayout.addView(spinner);
				} else {
					final EditText edit = new EditText(this);
					// formViews.size() is read before this field is added, so the id counts every
					// earlier field, headings included: a heading, a spinner, then this text field
					// gives 1002.
					edit.setId(1000 + formViews.size());
					formViews.put(key, edit);
					if (key.contains("password")) {
						LinearLayout row = new LinearLayout(this);
						// Width 0 with weight 1 lets the field take whatever width the generate
						// button leaves.
						row.addView(edit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						Button generate = new Button(this);
						generate.setText(R.string.generate_password_button);
						generate.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openPasswordGenerator(edit.getId());
							}
						});
						row.addView(generate);
						formLayout.addView(row);
					} else {
						formLayout.addView(edit);
					}
				}
			}
		} catch (JSONException e) {
			// A bad field ends the loop; rows already added stay on the form.
			e.printStackTrace();
		}
	}

	/** Fills the form's fields with the card's (or folder's) data. */
	public void loadFormData(String json) {
		try {
			JSONObject data = new JSONObject(json);
			for (Map.Entry<String, View> entry : formViews.entrySet()) {
				// Headings and keys the data lacks keep their current content.
				if (entry.getValue() == null || !data.has(entry.getKey())) continue;
				String value = data.getString(entry.getKey());
				if (entry.getValue() instanceof Spinner) {
					JSONArray values = choiceValues.get(entry.getKey());
					for (int i = 0; i < values.length(); i++) {
						// The saved value is matched against the raw names, e.g. values ["a","b"]
						// and saved "b" select position 1; with no match the selection is left
						// unchanged.
						if (values.getString(i).equals(value)) ((Spinner) entry.getValue()).setSelection(i);
					}
				} else {
					((EditText) entry.getValue()).setText(value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Every field of the template with its value: a heading "", a choice its value's string name. */
	public JSONObject getFormFields() {
		JSONObject fields = new JSONObject();
		try {
			for (Map.Entry<String, View> entry : formViews.entrySet()) {
				View view = entry.getValue();
				String value = "";
				if (view instanceof Spinner) {
					// The raw string name at the selected position is stored, not the shown text,
					// so loadFormData can match it later.
					value = choiceValues.get(entry.getKey()).getString(((Spinner) view).getSelectedItemPosition());
				} else if (view != null) {
					value = ((EditText) view).getText().toString();
				}
				fields.put(entry.getKey(), value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fields;
	}

	/** ImageSearchDialog's answer. */
	public void onIconSelected(String icon, int colour) {
		iconName = icon;
		colorName = Integer.toString(colour);
		showIcon();
	}

	/** PasswordGenerateDialog's answer. */
	public void onPasswordGenerated(int editTextId, String password) {
		((EditText) findViewById(editTextId)).setText(password);
	}

	/** The text of the first field whose key contains keyPart; null when there is none or it is empty. */
	private String fieldText(String keyPart) {
		// Only the first EditText whose key contains keyPart counts; if it is empty the result is
		// null even when a later match has text.
		for (Map.Entry<String, View> entry : formViews.entrySet()) {
			if (entry.getKey().contains(keyPart) && entry.getValue() instanceof EditText) {
				String text = ((EditText) entry.getValue()).getText().toString();
				return text.isEmpty() ? null : text;
			}
		}
		return null;
	}

	/** Cards: card icons and a colour, searched on the web by the URL and description. Folders: folder icons. */
	private void openIconPicker() {
		Bundle args = new Bundle();
		args.putString("nombre", "FormActivity");
		args.putString("set_icono_selec", iconName);
		// Folders get set 2 with colours mode 0. Cards get set 3, and the URL and description are
		// put into AppSettings' static fields before the dialog is created.
		if ("carpeta".equals(rowType)) {
			args.putInt("set_iconos", 2);
			args.putInt("set_colores", 0);
		} else {
			args.putInt("set_iconos", 3);
			AppSettings.iconSearchUrl = fieldText("url");
			AppSettings.iconSearchDescription = fieldText(CardRepository.descriptionKey);
		}
		ImageSearchDialog dialog = new ImageSearchDialog();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "FormActivity");
	}

	private void openPasswordGenerator(int editTextId) {
		Bundle args = new Bundle();
		args.putInt("idEditText", editTextId);
		// Length bounds 4 to 20 with 12 to start; the four v_c_ flags all start true.
		args.putInt("long_passw_min", 4);
		args.putInt("long_passw_max", 20);
		args.putInt("long_passw_act", 12);
		args.putBoolean("v_c_azma", true);
		args.putBoolean("v_c_azmi", true);
		args.putBoolean("v_c_simb", true);
		args.putBoolean("v_c_09", true);
		PasswordGenerateDialog dialog = new PasswordGenerateDialog();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "PasswordGenerateDialog");
	}

	/** Shows the icon: a web image, an asset, or a drawable of that name (folders), in its colour. */
	private void showIcon() {
		if (iconName.isEmpty()) {
			iconView.setImageResource(R.drawable.ic_no_images);
		} else if (Patterns.WEB_URL.matcher(iconName.toLowerCase()).matches()) {
			com.squareup.picasso.Picasso.with(this).load(iconName).error(R.drawable.ic_no_images).into(iconView);
		} else {
			try {
				InputStream in = getAssets().open(iconName);
				iconView.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e) {
				// A name that is not an asset is looked up as a drawable, as folder icons are.
				iconView.setImageResource(AppUtils.getDrawableId(this, iconName, "drawable"));
			}
		}
		if (colorName != null && !colorName.isEmpty()) {
			// colorName comes from Integer.toString in onIconSelected, so it parses back exactly,
			// e.g. "-16777216" gives 0xFF000000.
			iconView.setColorFilter(Integer.parseInt(colorName), PorterDuff.Mode.XOR);
		}
	}
}
