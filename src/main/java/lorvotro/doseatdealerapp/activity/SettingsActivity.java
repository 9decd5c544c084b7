/*
 * Lets the user pick the app language from a spinner and keeps the choice in SettingsSingleton.
 * Display names map to language codes. On create, the stored code is turned back into a name to
 * preset the spinner. On pause, the selected name is turned into its code, which is then set and
 * saved.
 */
package lorvotro.doseatdealerapp.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import lorvotro.doseatdealerapp.R;
import lorvotro.singleton.SettingsSingleton;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsActivity extends LorvotroBaseActivity {
    private Map<String, String> languageMap;

    private Spinner languageView;

    private SettingsSingleton settingsSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        languageView = findViewById(R.id.language);
        settingsSingleton = SettingsSingleton.getInstance(getFilesDir());

        loadLanguages();
        displayUiState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveUiState();
    }

    private void loadLanguages() {
        // LinkedHashMap keeps insertion order, so the names copied below, and with them the
        // spinner positions, follow English, Hindi, Tamil.
        languageMap = new LinkedHashMap<>();

        languageMap.put("English", "en");
        languageMap.put("Hindi", "hi");
        languageMap.put("Tamil", "ta");

        String[] languages = new String[languageMap.size()];
        int count = 0;

        for (String language : languageMap.keySet()) {
            languages[count++] = language;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, languages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageView.setAdapter(adapter);
    }

    private void displayUiState() {
        setSpinnerValue(languageView, getLanguage(settingsSingleton.getLanguageCode()));
    }

    /**
     * Reverse lookup that compares codes without regard to case. For example, "HI" gives "Hindi",
     * while a code not in the map, or null, gives an empty string.
     */
    private String getLanguage(String languageCode) {
        String language = "";

        for (String item : languageMap.keySet()) {
            if (languageMap.get(item).equalsIgnoreCase(languageCode)) {
                language = item;
                break;
            }
        }

        return language;
    }

    private void saveUiState() {
        String language = languageView.getSelectedItem().toString();
        // Every spinner item came from the map's keys, so this lookup finds a code for any
        // selection.
        String languageCode = languageMap.get(language);

        settingsSingleton.setLanguageCode(languageCode);
        settingsSingleton.saveSettings();
    }
}
