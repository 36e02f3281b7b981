package dataset;

import android.content.SharedPreferences;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice datasets the user may pick from: one per downloaded voice asset, named by the asset
 * (a string resource key). No selection means all voices are used.
 */
public class AppRatingPrompt {

    private static final String KEY_SELECTED_ID = "voice_dataset_id";
    private static final String KEY_SELECTED_NAME = "voice_dataset_name";

    private final String id;
    private final String name;

    private AppRatingPrompt(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static List<AppRatingPrompt> getAll() {
        List<WebAssetUnit> units = new ArrayList<>();
        WebAssetManager.INSTANCE.fillDownloadedList(AssetType.assetVoice, units);
        List<AppRatingPrompt> result = new ArrayList<>();
        for (WebAssetUnit unit : units) {
            result.add(new AppRatingPrompt(unit.getAssetName(), unit.getAssetName()));
        }
        return result;
    }

    /** The selected dataset's name, or null when none is selected. */
    public static String getSelectedName() {
        return NavApplication.prefs().getString(KEY_SELECTED_NAME, null);
    }

    public static String getSelectedId() {
        return NavApplication.prefs().getString(KEY_SELECTED_ID, null);
    }

    public static void clearSelection() {
        NavApplication.prefs().edit().remove(KEY_SELECTED_ID).remove(KEY_SELECTED_NAME).apply();
    }

    /**
     * Selects and keeps the dataset with the given id; an unknown id changes nothing. A synchronous
     * call has the choice written when it returns, otherwise it is written in the background.
     */
    public static void select(String id, boolean synchronous) {
        for (AppRatingPrompt dataset : getAll()) {
            if (dataset.id.equals(id)) {
                SharedPreferences.Editor editor = NavApplication.prefs().edit()
                        .putString(KEY_SELECTED_ID, dataset.id).putString(KEY_SELECTED_NAME, dataset.name);
                if (synchronous) {
                    editor.commit();
                } else {
                    editor.apply();
                }
                return;
            }
        }
    }
}
