/*
 * Keeps user settings, currently the language code, in a serialized file under the given data
 * directory and restores them on first access. getInstance creates a default instance;
 * loadDataFromSettingsFile then either writes those defaults to the file or swaps the static
 * instance for the one read back. The object returned can therefore differ from the one just
 * constructed.
 */
package lorvotro.singleton;

import lorvotro.util.ObjectSaveUtil;

import java.io.File;
import java.io.Serializable;

public class SettingsSingleton implements Serializable {

    private static SettingsSingleton instance;

    public static synchronized SettingsSingleton getInstance( File dataDir ) {
        if ( instance == null ) {

            instance = new SettingsSingleton();

            instance.dataDir = dataDir;

            instance.loadDataFromSettingsFile();
        }

        return instance;
    }

    File dataDir;

    private String languageCode = "en";

    public void saveSettings() {
        // Saves the static instance, which is not necessarily this object.
        ObjectSaveUtil.save( getSettingsFile(), instance );
    }

    private void loadDataFromSettingsFile() {
        File settingsFile = getSettingsFile();

        if ( ! settingsFile.exists() ) {
            ObjectSaveUtil.save( settingsFile, instance );
        }
        else {
            instance = ( SettingsSingleton ) ObjectSaveUtil.restore( settingsFile );
        }
    }

    private File getSettingsFile() {
        File dataFolder = new File( dataDir, "lorvotro-data" );
        // mkdirs creates the folder when it is missing, so callers never need to check for it.
        dataFolder.mkdirs();

        return new File( dataFolder, "settings.txt" );
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode( String languageCode ) {
        this.languageCode = languageCode;
    }
}
