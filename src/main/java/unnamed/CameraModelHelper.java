package unnamed;

import com.norbetra.antiradar.core.ERecordType;
import com.norbetra.antiradar.core.RecordTypeHelper;

/**
 * Picture and name of a camera's model, as ModelResources keeps them.
 */
public class CameraModelHelper {

    public static String getModelIconPath(int recordSubType, int modelId) {
        return ModelResources.getImagePath(ERecordType.RTDefault, RecordTypeHelper.isMobile(recordSubType), modelId);
    }

    public static int getModelNameResource(ERecordType type, boolean mobile, int modelId) {
        return ModelResources.getTitleResId(type, mobile, modelId);
    }
}
