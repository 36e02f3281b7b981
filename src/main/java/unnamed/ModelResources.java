package unnamed;

import android.content.Context;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.core.ERecordType;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pictures and names of camera models. The pictures are files in the engine's writable folder,
 * models/TYPE/fixed or models/TYPE/mobile, one MODEL.png each, with default.png for a model that
 * has none; a model's name is the string model_TYPE_MODEL (mobile models: model_TYPE_mobile_MODEL).
 */
public class ModelResources {

    private static File folder(ERecordType type, boolean mobile) {
        return new File(NavigationEngine.nativeGetWritableFolder(),
                "models/" + type.name() + (mobile ? "/mobile" : "/fixed"));
    }

    public static String getImagePath(ERecordType type, boolean mobile, int modelId) {
        return new File(folder(type, mobile), modelId + ".png").getPath();
    }

    public static String getDefaultImagePath(ERecordType type, boolean mobile) {
        return new File(folder(type, mobile), "default.png").getPath();
    }

    /**
     * 0 when the model has no name.
     */
    public static int getTitleResId(ERecordType type, boolean mobile, int modelId) {
        Context context = NavApplication.get();
        String name = "model_" + type.name() + (mobile ? "_mobile_" : "_") + modelId;
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * The models whose picture is on the device.
     */
    public static Set<Integer> getLocalModelIds(ERecordType type, boolean mobile) {
        Set<Integer> ids = new HashSet<>();
        File[] files = folder(type, mobile).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".png")) {
                    try {
                        ids.add(Integer.parseInt(name.substring(0, name.length() - 4)));
                    } catch (NumberFormatException ignored) {
                        // default.png
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Makes the picture folder of the models the statistics name.
     */
    public static void syncModels(Context context, ERecordType type, boolean mobile, List<ModelStatEntry> entries) {
        folder(type, mobile).mkdirs();
    }
}
