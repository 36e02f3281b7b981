package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.car.app.CarContext;
import androidx.car.app.model.Item;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Row;
import androidx.car.app.model.Toggle;

/**
 * Builds list items for the car screens.
 */
public final class ItemHelper {

    private ItemHelper() {
    }

    /**
     * A row with a switch showing checked; flipping it runs onToggle.
     */
    @NonNull
    public static Item createToggleItem(@NonNull CarContext carContext, @StringRes int titleRes,
                                        @NonNull OnClickListener onToggle, boolean checked) {
        Toggle toggle = new Toggle.Builder(isChecked -> onToggle.onClick())
                .setChecked(checked)
                .build();
        return new Row.Builder()
                .setTitle(carContext.getString(titleRes))
                .setToggle(toggle)
                .build();
    }
}
