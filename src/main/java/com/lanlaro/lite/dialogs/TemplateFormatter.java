/*
 * Lists the card template codes and reads each template's display title from its JSON asset.
 */
package com.lanlaro.lite.dialogs;

import android.content.Context;

import com.lanlaro.lite.activities.AppConfig;
import com.lanlaro.lite.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card templates (JSON assets read by AppConfig.readTemplate) and their titles.
 */
public class TemplateFormatter {

	/** The card template codes, in the order the template picker lists them. */
	public static String[] templates = {"T00", "T01", "T03", "T04", "T05", "T08", "T10", "T14", "T15", "T17"};

	/** The title of the template {@code code}: the string its skipKey entry names; the code when there is none. */
	public static String getTemplateTitle(Context context, String code) {
		try {
			// A missing asset reads as "{}", and a missing skipKey entry or title throws
			// JSONException, so the code itself is returned.
			JSONObject info = new JSONObject(AppConfig.readTemplate(context, code)).getJSONObject(AppConfig.skipKey);
			return AppUtils.getStringByName(context, info.getString("title"), "string");
		} catch (JSONException e) {
			return code;
		}
	}
}
