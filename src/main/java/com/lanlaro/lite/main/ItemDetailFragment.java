/*
 * Displays one stored card as a header plus a rounded panel of labelled rows. onCreate loads the
 * card by the key passed from newInstance and records the screen size. onCreateView fills the
 * header with the icon, decrypted description, template title and folder name, then buildFields
 * decrypts the card data and lays out its fields in template order. buildFields groups the fields
 * under label headings, hides groups with no visible rows and builds a plain-text transcript in
 * clipboardText, which is saved as a recent entry. Tapping a row opens a popup whose actions use
 * hostActivity, set in onStart, and the password views collected in passwordViews.
 */
package com.lanlaro.lite.main;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.activities.AppConfig;
import com.lanlaro.lite.crouton.CroutonHelper;
import com.lanlaro.lite.dialogs.TemplateFormatter;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

/**
 * A fragment showing the fields of a single card.
 */
public class ItemDetailFragment extends Fragment {
    /**
     * The card this fragment is presenting.
     */
    private Tarjeta item = null;
    /**
     * Card key read from the arguments in onCreate, where it is used only to load item.
     */
    private String detailKey = null;
    /**
     * Static, as are clickedValue and clickedKey: a row tap stores the tapped value view, its text
     * and its data key here, and the popup item handler reads them later, so the last tap in any
     * instance of this fragment wins.
     */
    private static TextView valueView = null;
    private static String clickedValue = null;
    private static String clickedKey = null;
    /**
     * Created empty in onCreate; buildFields adds every value view whose key contains "password",
     * and setPasswordVisible switches masking on all of them together.
     */
    private List<TextView> passwordViews = null;
    /**
     * Replaced with a new menu on every row tap.
     */
    private PopupMenu popupMenu = null;
    /**
     * Assigned in onStart; the popup actions use it for the clipboard, the copy notice and the
     * intents they start.
     */
    private Activity hostActivity = null;
    /**
     * Password visibility for this fragment, used only when AppSettings.twoPane is set.
     */
    private Boolean passwordShown = false;
    /**
     * Inflated in onCreateView; buildFields places it where the "field_description" field falls in
     * template order, so the header shows only when the card has a non-empty description field in
     * its data.
     */
    private LinearLayout headerLayout;
    /**
     * Set only by buildFields from "login_username_field" and "login_password_field"; the URL
     * action hands both to the floating panel when neither is empty.
     */
    private String login = "";
    private String password = "";
    /**
     * Screen size in pixels, read in onCreate; onCreateView sizes the card from screenWidth.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Cleared in onCreate; each ad step below runs only when it is not null.
     */
    private AdView adView = null;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    /**
     * Only the card key travels in the arguments Bundle; onCreate(Bundle) loads the card from it.
     */
    public static ItemDetailFragment newInstance(final String itemKey) {
        final ItemDetailFragment fragment = new ItemDetailFragment();
        final Bundle args = new Bundle();
        // The "data_detail" key must match the one onCreate reads back.
        args.putString("data_detail", itemKey);
        fragment.setArguments(args);

        return fragment;
    }

    public String getLogin() {
        return login;
    }

    /**
     * Called by buildFields for the "login_username_field" value.
     */
    public void setLogin(final String log) {
        this.login = log;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String pass) {
        this.password = pass;
    }

    /**
     * Builds the rows for one card: plainData is the decrypted JSON object of field values, and
     * the template named by pCodPlantilla supplies each field's order and label. The outer loop
     * walks template fields in the order parseFieldOrder returns and the inner loop scans every
     * data key for a match, so rows follow template order and data keys absent from the template
     * are never shown. Each shown field is also appended to clipboardText. passwordViews and
     * headerLayout must already exist.
     */
    private void buildFields(final String plainData, final String pCodPlantilla, final View rootView, final LinearLayout mainLayout) {
        try {
            final Map<String, Integer> valFields = new HashMap<>();

            final JSONObject datos = new JSONObject(plainData);
            final JSONArray campos = datos.names();
            Boolean fieldExists = false;
            TextView detailField = null;
            TextView detailValue = null;
            Boolean spinnerField = false;
            // groupId is the number of the current label group (0 before any label), anyField
            // counts rows that keep that group visible, and anyLabel numbers labels in the order
            // met.
            int groupId = 0;
            int anyField = 0;
            int anyLabel = 0;
            // The template is read twice, once for ordering and once for labels; spinner fields
            // come back with "_spinner" appended to their key.
            final Set<Map.Entry<String, Integer>> sortedFields = parseFieldOrder(AppConfig.readTemplate(rootView.getContext(), pCodPlantilla));
            final Map<String, String> labelMap = parseFieldLabels(AppConfig.readTemplate(rootView.getContext(), pCodPlantilla));

            for (final Map.Entry<String, Integer> fieldByOrder : sortedFields) {
                for (int i = 0; i < campos.length(); i++) {
                    final String key = campos.getString(i);
                    final String val = datos.getString(key);
                    fieldExists = false;
                    spinnerField = false;
                    String templateKey = fieldByOrder.getKey();


                    // A "_spinner" key is matched against the data key without the suffix, and
                    // spinnerField marks its value as the name of a string resource; replace drops
                    // every occurrence of the text, not only the trailing one.
                    if (templateKey.endsWith("_spinner")) {
                        spinnerField = true;
                        templateKey = templateKey.replace("_spinner", "");
                    }

                    // Only the data key equal to the template key is handled. A non-empty value
                    // always becomes a row, even under a key containing "label"; an empty value
                    // becomes a group heading only when its key contains "label", and is skipped
                    // otherwise.
                    if (key.equals(templateKey)) {
                        // Only fields with a value get a row
                        if (val != null && !val.isEmpty()) {

                            detailField = new TextView(rootView.getContext());
                            detailValue = new TextView(rootView.getContext());
                            fieldExists = true;
                            // Counted so the enclosing label group stays visible; the
                            // hidden-spinner and notes_tab cases below take the count back.
                            anyField++;

                            if (key.equals("login_username_field")) {
                                setLogin(val);
                            }

                            if (key.equals("login_password_field")) {
                                setPassword(val);
                            }

                            // Matches every key containing "password", including
                            // "login_password_field": the value starts masked and is registered
                            // for the show/hide toggle.
                            if (key.contains("password")) {
                                detailValue.setTransformationMethod(new PasswordTransformationMethod());
                                passwordViews.add(detailValue);
                            }

                            detailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            detailField.setTextColor(Color.parseColor("#33B5E5"));
                            detailField.setPadding(0, 10, 0, 10);

                            final String fieldLabel = labelMap.get(key);

                            // The template label is a string-resource name, looked up and
                            // upper-cased in the default locale.
                            detailField.setText(AppUtils.getStringByName(rootView.getContext(), fieldLabel, "string").toUpperCase(Locale.getDefault()));
                            // The "ETIQUETA" and "VALOR" tags let the tap handler find the value
                            // view inside its row with findViewWithTag.
                            detailField.setTag("ETIQUETA");
                            // Each shown field adds a transcript line of the form "LABEL : value".
                            clipboardText.append(detailField.getText()).append(" : ");

                            if (spinnerField) {
                                // Spinner values are stored as string-resource names, so the row
                                // and the transcript show the localized text instead.
                                detailValue.setText(AppUtils.getStringByName(rootView.getContext(), val, "string"));
                                clipboardText.append(AppUtils.getStringByName(rootView.getContext(), val, "string")).append('\n');
                            } else {
                                detailValue.setText(val);
                                clipboardText.append(val).append('\n');
                            }

                            detailValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            detailValue.setPadding(0, 0, 0, 10);
                            detailValue.setTag("VALOR");


                            // A spinner set to a "_none" choice hides both views and uncounts the
                            // row, but the empty row is still added and its transcript line stays.
                            if (spinnerField && val.contains("_none")) {
                                detailValue.setVisibility(View.GONE);
                                detailField.setVisibility(View.GONE);
                                anyField--;
                            }

                            // notes_tab is shown but not counted, so a group holding only notes is
                            // hidden when the next heading arrives or the loop ends.
                            if (key.equals("notes_tab")) {
                                anyField--;
                            }

                            final LinearLayout rowLayout = new LinearLayout(getActivity());
                            rowLayout.setOrientation(LinearLayout.VERTICAL);
                            rowLayout.setBackgroundColor(Color.WHITE);
                            rowLayout.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            rowLayout.addView(detailField);
                            rowLayout.addView(detailValue);
                            // The data key tag decides which actions the popup offers.
                            rowLayout.setTag(key);
                            rowLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {

                                    popupMenu = new PopupMenu(getActivity(), view);
                                    // Found by tag; when it is missing no menu is shown.
                                    valueView = (TextView) view.findViewWithTag("VALOR");

                                    if (valueView != null) {
                                        // Stored before the menu opens because the item handler
                                        // runs later and reads these fields rather than the view.
                                        clickedValue = valueView.getText().toString();
                                        clickedKey = view.getTag().toString();

                                        popupMenu.getMenu().clear();
                                        // Ids 1 to 5 are the cases of the item handler below:
                                        // copy, URL, dial, password toggle and mail. Copy is
                                        // always offered.
                                        popupMenu.getMenu().add(0, 1, 0, R.string.ctx_menu_copy);

                                        // Substring tests, so one key can offer several actions; a
                                        // key containing both "web" and "mail" gets both the URL
                                        // and mail items.
                                        if (clickedKey.contains("mail")) {
                                            popupMenu.getMenu().add(0, 5, 0, R.string.ctx_menu_mail);
                                        }

                                        if (clickedKey.contains("url") || clickedKey.contains("web")) {
                                            popupMenu.getMenu().add(0, 2, 0, R.string.ctx_menu_go_to_url);
                                        }

                                        if (clickedKey.contains("phone") || clickedKey.contains("tlf")) {
                                            popupMenu.getMenu().add(0, 3, 0, R.string.ctx_menu_dialer);
                                        }

                                        if (clickedKey.contains("password")) {

                                            // There are two visibility states. Unless twoPane
                                            // is set, the state lives in
                                            // ItemDetailActivity.showPasswords, shared with the
                                            // options menu icon; otherwise it is this fragment's
                                            // passwordShown. The menu title must read the same
                                            // state that case 4 flips.
                                            if (!AppSettings.twoPane) {
                                                final ItemDetailActivity detailActivity = (ItemDetailActivity) getActivity();

                                                if (detailActivity != null) {

                                                    // The title is the show command while the state says
                                                    // hidden and the hide command otherwise.
                                                    final String itemTitle = !detailActivity.showPasswords ? AppUtils.getStringByName(getActivity(), "show_password_command", "string") :
                                                            AppUtils.getStringByName(getActivity(), "hide_password_command", "string");

                                                    popupMenu.getMenu().add(0, 4, 0, itemTitle);
                                                }
                                            } else {

                                                final String itemTitle = !passwordShown ? AppUtils.getStringByName(getActivity(), "show_password_command", "string") :
                                                        AppUtils.getStringByName(getActivity(), "hide_password_command", "string");

                                                popupMenu.getMenu().add(0, 4, 0, itemTitle);
                                            }
                                        }

                                        popupMenu.show();
                                    }

                                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            switch (item.getItemId()) {
                                                case 1:
                                                    final ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                                    ClipData clip;

                                                    // Copies the text shown in the row, so a spinner
                                                    // field yields its localized text rather than the
                                                    // stored resource name.
                                                    clip = ClipData.newPlainText("LanlaRo simple text", clickedValue);
                                                    clipboard.setPrimaryClip(clip);

                                                    CroutonHelper.show(AppUtils.getStringByName(hostActivity, "crouton_copy_clip_ok", "string"),
                                                            CroutonHelper.STYLE_DEFAULT, 0, CroutonHelper.CONFIGURATION_DEFAULT, true, hostActivity, hostActivity);
                                                    break;

                                                case 2:
                                                    // Below Android M, when the card has both a login
                                                    // and a password and allowPanelBox is on, the
                                                    // credentials go first to a floating
                                                    // LogPassPanelBox; closeAll before show keeps only
                                                    // one open. The URL then opens as usual.
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !getLogin().isEmpty() && !getPassword().isEmpty() && AppSettings.allowPanelBox) {
                                                        StandOutWindow.closeAll(hostActivity, LogPassPanelBox.class);
                                                        StandOutWindow.show(hostActivity, LogPassPanelBox.class, StandOutWindow.DEFAULT_ID);
                                                        final Bundle extras = new Bundle();
                                                        extras.putString("login", getLogin());
                                                        extras.putString("password", getPassword());
                                                        StandOutWindow.sendData(hostActivity, LogPassPanelBox.class, -2, 0, extras, null, -2);
                                                    }
                                                    String retrievedUrl = clickedValue;
                                                    if (!retrievedUrl.startsWith("https://") && !retrievedUrl.startsWith("http://")) {
                                                        retrievedUrl = "http://" + retrievedUrl;
                                                    }
                                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(retrievedUrl));
                                                    hostActivity.startActivity(intent);
                                                    break;

                                                case 3:
                                                    final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                                    // ACTION_DIAL only fills the dialer with the number;
                                                    // it places no call.
                                                    dialIntent.setData(Uri.parse("tel:" + clickedValue));
                                                    hostActivity.startActivity(dialIntent);
                                                    break;

                                                case 4:
                                                    // Flips the same state the menu title was read from.
                                                    // With twoPane off it also swaps the icon of
                                                    // options-menu item 1.
                                                    if (!AppSettings.twoPane) {
                                                        final ItemDetailActivity detailActivity = (ItemDetailActivity) hostActivity;
                                                        if (detailActivity != null) {
                                                            // Both the options-menu icon and the masking follow
                                                            // the new state; the icon lookup expects optionsMenu
                                                            // to hold an item with id 1.
                                                            detailActivity.showPasswords = !detailActivity.showPasswords;

                                                            if (detailActivity.showPasswords) {
                                                                detailActivity.optionsMenu.findItem(1).setIcon(R.drawable.eye_open);
                                                                setPasswordVisible(1);

                                                            } else {
                                                                detailActivity.optionsMenu.findItem(1).setIcon(R.drawable.eye_closed);
                                                                setPasswordVisible(0);
                                                            }
                                                        }
                                                    } else {
                                                        // Masking is set from the old value, then the flag
                                                        // flips.
                                                        if (passwordShown) {
                                                            setPasswordVisible(0);
                                                        } else {
                                                            setPasswordVisible(1);
                                                        }
                                                        passwordShown = !passwordShown;
                                                    }
                                                    break;

                                                case 5:
                                                    final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                                                    // The address is URI-encoded into a mailto link and
                                                    // offered through a chooser; request code 10100
                                                    // comes back to the host activity's
                                                    // onActivityResult.
                                                    sendIntent.setData(Uri.parse("mailto:" + Uri.encode(clickedValue)));
                                                    hostActivity.startActivityForResult(Intent.createChooser(sendIntent, AppUtils.getStringByName(hostActivity, "ctx_menu_mail", "string")), 10100);
                                                    break;

                                                default:
                                                    break;
                                            }
                                            // Every item, including unknown ids, is reported as
                                            // handled.
                                            return true;
                                        }
                                    });
                                }
                            });

                            // The description field's own row is dropped, and the inflated header
                            // takes its place in the list.
                            if (key.equals("field_description")) {
                                mainLayout.addView(headerLayout);
                            } else {
                                mainLayout.addView(rowLayout);
                            }
                        } else if (key.contains("label")) {
                            //Si no he encontrado campos para un label
                            anyLabel++;
                            // A new heading closes the previous group. If that group had no
                            // counted rows, its heading (id groupId+10) and strip (id groupId+100)
                            // are hidden and its transcript section is removed: the heading was
                            // written as "\n#*LABEL\n", and appending "*#" gives "\n#*LABEL\n*#",
                            // which replace cuts out using lastLabel.
                            if (groupId != 0 && anyField == 0) {
                                final LinearLayout lastLayout = (LinearLayout) mainLayout.findViewById(groupId + 10);
                                final LinearLayout lastRow = (LinearLayout) mainLayout.findViewById(groupId + 100);

                                if (lastLayout != null) {
                                    lastLayout.setVisibility(View.GONE);
                                }

                                if (lastRow != null) {
                                    lastRow.setVisibility(View.GONE);
                                }
                                clipboardText.append("*#");

                                clipboardText = new StringBuilder(clipboardText.
                                        toString().replace("\n#*" + lastLabel + "\n*#", ""));

                            }

                            // Starts the count for the group this heading opens.
                            anyField = 0;
                            final String fieldLabel = labelMap.get(key);
                            final String labelText = AppUtils.getStringByName(getActivity(), fieldLabel, "string").toUpperCase(Locale.getDefault());

                            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rowParams.setMargins(2, 1, 10, 20);
                            labelParams.setMargins(5, 30, 10, 5);

                            // Each heading is two views: ll_label holding the bold text, and
                            // labelLayout, an empty coloured strip whose only height is its 1 px
                            // top and bottom padding.
                            final LinearLayout labelLayout = new LinearLayout(getActivity());
                            final LinearLayout ll_label = new LinearLayout(getActivity());

                            TextView headerField = new TextView(getActivity());
                            headerField.setText(labelText);

                            headerField.setGravity(Gravity.LEFT);
                            headerField.setTextColor(Color.parseColor("#33B5E5"));
                            headerField.setTypeface(null, Typeface.BOLD);

                            // Kept so the next heading can strip this one from the transcript if
                            // its group stays empty.
                            lastLabel = labelText;
                            clipboardText.append('\n');
                            // "#*" marks the heading for the empty-group strip; onCreateView
                            // removes the markers before saving.
                            clipboardText.append("#*" ).append(labelText).append('\n');

                            ll_label.addView(headerField, labelParams);

                            labelLayout.setOrientation(LinearLayout.HORIZONTAL);
                            labelLayout.setBackgroundColor(Color.parseColor("#33B5E5"));
                            labelLayout.setLayoutParams(rowParams);
                            labelLayout.setPadding(0, 1, 0, 1);

                            // Ids derive from the label number: the second label gets 12 for its
                            // text and 102 for its strip, and the empty-group checks look them up
                            // the same way.
                            ll_label.setId(anyLabel + 10);
                            labelLayout.setId(anyLabel + 100);

                            mainLayout.addView(ll_label);
                            mainLayout.addView(labelLayout);

                            groupId = anyLabel;
                        }
                    }
                }
            }

            // Same check for the last group, which no following heading closes; here only the
            // views are hidden.
            if (groupId != 0 && anyField == 0) {
                final LinearLayout lastLayout = (LinearLayout) mainLayout.findViewById(groupId + 10);
                final LinearLayout lastRow = (LinearLayout) mainLayout.findViewById(groupId + 100);

                if (lastLayout != null) {
                    lastLayout.setVisibility(View.GONE);
                }

                if (lastRow != null) {
                    lastRow.setVisibility(View.GONE);
                }
            }
        } catch (final JSONException ex) {

        }
    }

    /**
     * Maps each template field key to its label resource name, leaving out the skipKey entry and
     * fields without labelKey. On a JSON error, the entries gathered so far are returned.
     */
    private Map<String, String> parseFieldLabels(final String jsonDef) {
        final Map<String, String> fields = new HashMap<>();

        try {
            final JSONObject datos = new JSONObject(jsonDef);
            final JSONArray campos = datos.names();

            for (int i = 0; i < campos.length(); i++) {
                final String key = campos.getString(i);
                if (!key.equals(AppConfig.skipKey)) {
                    final JSONObject field = datos.getJSONObject(key);

                    //Get field label
                    if (field.has(AppConfig.labelKey)) {
                        fields.put(key, field.getString(AppConfig.labelKey));

                    }
                }
            }

        } catch (final JSONException ex) {
            ex.printStackTrace();
        }

        return fields;
    }

    /**
     * Maps each template field key to its orderKey value, suffixing "_spinner" when the field has
     * spinnerKey, then sorts the entries by value through AppUtils.sortByValue. A field missing
     * orderKey throws and ends parsing, keeping the entries read before it.
     */
    private TreeSet<Map.Entry<String, Integer>> parseFieldOrder(final String jsonDef) {
        final Map<String, Integer> fields = new HashMap<>();
        final Set<Map.Entry<String, Integer>> sortedFields = new TreeSet<>();

        try {
            final JSONObject datos = new JSONObject(jsonDef);
            final JSONArray campos = datos.names();

            for (int i = 0; i < campos.length(); i++) {
                final String key = campos.getString(i);
                if (!key.equals(AppConfig.skipKey)) {
                    final JSONObject field = datos.getJSONObject(key);

                    //Get field order
                    final int order = field.getInt(AppConfig.orderKey);
                    if (field.has(AppConfig.spinnerKey)) {
                        fields.put(key + "_spinner", order);
                    } else {
                        fields.put(key, order);
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
        }

        // The cast requires sortByValue to return a TreeSet at run time.
        return (TreeSet<Map.Entry<String, Integer>>) AppUtils.sortByValue(fields);
    }

    /**
     * Needs item loaded by onCreate. Builds the header and card, runs buildFields inside the
     * clipboardText frame, saves the recent entry, then attaches the card and the update-date line
     * to the layout's nested container.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflated unattached; buildFields adds it to the field list.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.cabecera, container, false);

        // The card gets a 15 px margin on every side and the field list 20 px.
        int layMargin = 20;

        LinearLayout.LayoutParams rootParams;
        LinearLayout.LayoutParams scrollParams;

        // Tablets and landscape phones get a card 80% of the screen width: 1080 px gives
        // 1080*80/100 = 864. Multiplying first keeps 80/100 from truncating to 0. screenWidth is
        // set in onCreate(Bundle); while it is 0 the card has zero width.
        if (AppUtils.isTablet(getActivity())) {
            rootParams = new LinearLayout.LayoutParams(screenWidth * 80 / 100, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            //Check if device is in landscape mode.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rootParams = new LinearLayout.LayoutParams(screenWidth * 80 / 100, ViewGroup.LayoutParams.MATCH_PARENT);
                scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                // Portrait phones use the full width.
                rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        rootParams.setMargins(layMargin-5, layMargin-5, layMargin-5, layMargin-5);
        scrollParams.setMargins(layMargin, layMargin, layMargin, layMargin);

        final View rootView = inflater.inflate(R.layout.fragment_rounded_detail, container, false);
        // Cast to LinearLayout below, so the layout resource must declare this view as one.
        final View nestedChild = rootView.findViewById(R.id.layout_item_detail);

        nestedChild.setScrollContainer(true);
        final LinearLayout rootScrollLayout = new LinearLayout(nestedChild.getContext());

        rootScrollLayout.setBackgroundResource(R.drawable.rounded_corners_white);
        rootScrollLayout.setLayoutParams(rootParams);

        final LinearLayout fieldsLayout = new LinearLayout(nestedChild.getContext());

        fieldsLayout.setLayoutParams(scrollParams);
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView aux_data = new TextView(nestedChild.getContext());
        aux_data.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        aux_data.setTextColor(Color.parseColor("#707070"));

        final TextView aux_value = new TextView(nestedChild.getContext());
        aux_value.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        aux_value.setTextColor(Color.parseColor("#FF8040"));

        Boolean isUrl = false;

        final ImageView trjIcon = (ImageView) headerLayout.findViewById(R.id.trj_icono);

        // The image string is either a web URL, matched in lower case and loaded by Picasso with a
        // fallback drawable, or an asset path decoded directly; a null string leaves the layout's
        // default icon.
        if (item.getImagen() != null && Patterns.WEB_URL.matcher(item.getImagen().toLowerCase()).matches()) {
            isUrl = true;
        }

        if (isUrl) {
            com.squareup.picasso.Picasso.with(getActivity().getApplicationContext()).load(item.getImagen()).fit().error(getActivity().getResources().getDrawable(R.drawable.ic_no_images)).into(trjIcon);
        } else if (item.getImagen() != null) {
            try {
                // A missing asset throws IOException, which is only printed and leaves the icon
                // unset.
                final InputStream ims = container.getContext().getAssets().open(item.getImagen());
                final Bitmap bitmap = BitmapFactory.decodeStream(ims);
                ims.close();

                // Cards without a colour get light grey, written back to item as a decimal string
                // because the colour is parsed with Integer.parseInt below.
                if (item.getColor() == null) {
                    item.setColor(Integer.toString(Color.LTGRAY));
                }
                trjIcon.setImageBitmap(bitmap);
                trjIcon.setColorFilter(Integer.parseInt(item.getColor()), android.graphics.PorterDuff.Mode.XOR);
                trjIcon.setBackgroundColor(Color.WHITE);
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        final TextView trjDesc = (TextView) headerLayout.findViewById(R.id.trj_desc);
        // The description is decrypted with the card's own IV, as is the data passed to
        // buildFields.
        trjDesc.setText(CardFormatter.decryptField(item.getDescripcion(), item.getIv()));

        final TextView trjPlt = (TextView) headerLayout.findViewById(R.id.trj_plantilla);
        trjPlt.setText(TemplateFormatter.getTemplateTitle(container.getContext(), item.getCodPlantilla()));

        String sdate;
        try {
            // The modification date is epoch milliseconds stored as text and is formatted in the
            // device's default date-time style; a non-numeric or null value leaves the date blank.
            final long lDate = Long.parseLong(item.getFechaMod());
            final java.util.Date date = new java.util.Date(lDate);
            final DateFormat df = DateFormat.getDateTimeInstance();
            sdate = df.format(date);
        } catch (final NumberFormatException ex) {
            ex.printStackTrace();
            sdate = "";
        }

        final TextView screenDate = new TextView(getActivity());
        screenDate.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screenDate.setPadding(0, 8, 0, 10);
        screenDate.setGravity(Gravity.CENTER);
        screenDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        screenDate.setText(AppUtils.getStringByName(getActivity(), "update_label", "string") + ": " + sdate);

        // The folder's decrypted description is shown unless its key is one of the fixed TT, TS,
        // TF or TP folders, which get localized names.
        Carpeta folder = CardRepository.getFolder(item.getCodCarpeta());

        //We show folder descripcion
        TextView folderView = (TextView) headerLayout.findViewById(R.id.trj_carpeta);
        folderView.setText(CardFormatter.decryptField(folder.getDescripcion(), folder.getIv()));
        if (folder.getKey().equals("TT")) {
            //All items
            folderView.setText(AppUtils.getStringByName(getActivity(), "all_cards_folder", "string"));
        }
        if (folder.getKey().equals("TS")) {
            //No folder
            folderView.setText(AppUtils.getStringByName(getActivity(), "no_folder", "string"));
        }
        if (folder.getKey().equals("TF")) {
            //Favorites
            folderView.setText(AppUtils.getStringByName(getActivity(), "favorites_folder", "string"));
        }
        if (folder.getKey().equals("TP")) {
            //Trash
            folderView.setText(AppUtils.getStringByName(getActivity(), "trash_folder", "string"));
        }

        // Added before buildFields runs, so an ad sits above the first row.
        if (adView != null) {
            fieldsLayout.addView(adView);
        }

        // clipboardText is framed as "#INI#" + key + "#INI#", then the lines from buildFields,
        // then the update line. This order is what gets stored as the recent entry. A recreated
        // view starts it again.
        clipboardText.setLength(0);
        clipboardText.append("#INI#" + item.getKey() + "#INI#");
        buildFields(CardFormatter.decryptField(item.getData(), item.getIv()), item.getCodPlantilla(), rootView, fieldsLayout);
        clipboardText.append('\n');
        clipboardText.append(AppUtils.getStringByName(getActivity(), "update_label", "string") + ": " + sdate);
        clipboardText.append('\n');

        // Saved on every view creation; only the "#*" heading markers are removed from the text.
        AppUtils.addRecentEntry(clipboardText.toString().replace("#*", ""));
        rootScrollLayout.addView(fieldsLayout);
        ((LinearLayout) nestedChild).addView(rootScrollLayout);
        ((LinearLayout) nestedChild).addView(screenDate);

        if (adView != null) {
            // Loaded after the view tree is assembled.
            AppUtils.loadAd(getActivity(), adView);
        }
        return rootView;
    }

    /**
     * A value of 1 shows every registered password in clear text; any other value masks them
     * again.
     */
    public void setPasswordVisible(final int b) {
        if (passwordViews != null) {
            for (final TextView passView : passwordViews) {
                if (b == 1) {
                    passView.setTransformationMethod(null);
                } else {
                    passView.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        }
    }

    /**
     * Shared by onCreateView(LayoutInflater, ...) and buildFields; only the empty-group cleanup reassigns it.
     */
    StringBuilder clipboardText = new StringBuilder();
    /**
     * Heading text of the most recent label group, used by buildFields to strip that group from
     * the transcript.
     */
    String lastLabel = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordViews = new ArrayList<>();
        adView = null;

        if (getArguments().containsKey("data_detail")) {
            // Load the card content specified by the fragment
            detailKey = getArguments().getString("data_detail");

            if (detailKey != null) {
                item = CardRepository.getCard(detailKey);
            }
        }

        // Read once here; the layout sizing in onCreateView(LayoutInflater, ...) uses screenWidth.
        final Point size = DisplayUtils.getScreenSize(getActivity());

        screenWidth = size.x;
        screenHeight = size.y;


    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so the popup actions use the activity currently hosting the
        // fragment.
        hostActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    public void onPause() {

        // The ad is paused before super.onPause() and destroyed before super.onDestroy(), keeping
        // it in step with the fragment.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
