/*
 * Shows the road-object categories as a grid over the map on the car screen and lets the driver
 * switch each one on or off. onGetTemplate wraps the grid from createGridTemplate in a map
 * template. Each build reads the current states from the native engine, so the icons follow the
 * engine and no state is kept here. A tap passes the category's engine index to
 * nativeToggleRoadObject and then invalidates the screen. The host then asks for a template again,
 * and the grid is redrawn with the new state.
 */
package com.norbetra.antiradar.car.view;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.car.app.CarContext;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.core.graphics.drawable.IconCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.car.SurfaceRenderer;
import com.norbetra.antiradar.core.HazardType;

import java.util.Arrays;
import java.util.List;

import unnamed.BaseView;
import unnamed.CarHelper;

public class RoadObjectsView extends BaseView {
    /**
     * Sets the grid's display order and is the only map from engine indices to labels and icons.
     * The indices skip values such as 3, 4, 6 and 7, so only these engine entries get a tile. Each
     * index is used directly as an offset into the native array.
     */
    private static final List<CategoryData> categories = Arrays.asList(
            new CategoryData(
                    0,
                    R.string.hz_fuel_petrol_short,
                    R.drawable.ivc_fuel,
                    R.drawable.ivc_fuel_enabled
            ),
            new CategoryData(
                    1,
                    R.string.hz_fuel_gas_short,
                    R.drawable.ivc_fuel_gas,
                    R.drawable.ivc_fuel_gas_enabled
            ),
            new CategoryData(
                    2,
                    R.string.hz_fuel_petrol_gas_short,
                    R.drawable.ivc_fuel_petrol_gas,
                    R.drawable.ivc_fuel_petrol_gas_enabled
            ),
            new CategoryData(
                    5,
                    R.string.hz_parking,
                    R.drawable.ivc_parking,
                    R.drawable.ivc_parking_enabled
            ),
            new CategoryData(
                    8,
                    R.string.hz_cafe,
                    R.drawable.ivc_cafe,
                    R.drawable.ivc_cafe_enabled
            ),
            new CategoryData(
                    9,
                    R.string.hz_fastfood,
                    R.drawable.ivc_fastfood,
                    R.drawable.ivc_fastfood_enabled
            ),
            new CategoryData(
                    12,
                    R.string.hz_motel,
                    R.drawable.ivc_hostel,
                    R.drawable.ivc_hostel_enabled
            ),
            new CategoryData(
                    13,
                    R.string.hz_hotel,
                    R.drawable.ivc_hotel,
                    R.drawable.ivc_hotel_enabled
            ),
            new CategoryData(
                    14,
                    R.string.hz_hostel,
                    R.drawable.ivc_hostel,
                    R.drawable.ivc_hostel_enabled
            ),
            new CategoryData(
                    17,
                    R.string.hz_convenience,
                    R.drawable.ivc_convenience,
                    R.drawable.ivc_convenience_enabled
            ),
            new CategoryData(
                    19,
                    R.string.hz_supermarket,
                    R.drawable.ivc_supermarket,
                    R.drawable.ivc_supermarket_enabled
            ),
            new CategoryData(
                    20,
                    R.string.hz_pharmacy,
                    R.drawable.ivc_pharmacy,
                    R.drawable.ivc_pharmacy_enabled
            ),
            new CategoryData(
                    21,
                    R.string.hz_bank,
                    R.drawable.ivc_bank,
                    R.drawable.ivc_bank_enabled
            ),
            new CategoryData(
                    22,
                    R.string.hz_atm,
                    R.drawable.ivc_atm_terminal,
                    R.drawable.ivc_atm_terminal_enabled
            )
    );

    /**
     * Maximum number of grid items the host accepts, read once when the screen is constructed.
     */
    private final int contentLimit;

    /**
     * The grid limit depends on the connected host, so it is queried through the CarContext's
     * ConstraintManager instead of being a fixed constant.
     */
    public RoadObjectsView(CarContext carContext, SurfaceRenderer surfaceRenderer) {
        super(carContext, surfaceRenderer);

        ConstraintManager constraintManager = getCarContext().getCarService(ConstraintManager.class);
        this.contentLimit = constraintManager.getContentLimit(
                ConstraintManager.CONTENT_LIMIT_TYPE_GRID);
    }

    @NonNull
    private GridTemplate createGridTemplate() {
        ItemList.Builder gridBuilder = new ItemList.Builder();

        // The host rejects templates over its grid limit, so surplus categories are dropped from
        // the end. With 14 categories and a limit of 6, only the first six appear.
        int categoryCount = Math.min(categories.size(), contentLimit);
        // Fetched once per build, so all tiles show one snapshot. The array must hold an entry at
        // every listed index, up to 22, for the lookups below.
        HazardType[] roadObjects = RadarDetectorEngine.nativeGetRoadObjects();
        for (int i = 0; i < categoryCount; i++) {
            GridItem.Builder builder = new GridItem.Builder();

            String title = getCarContext().getString(categories.get(i).nameResId());
            // The engine index, not the loop position i, identifies the object. The fifth tile (i
            // = 4) is cafe with index 8, so roadObjects[8] picks its icon and a tap toggles 8.
            int categoryId = categories.get(i).index();
            int iconResId = roadObjects[categoryId].isEnabled()
                    ? categories.get(i).iconEnabledResId()
                    : categories.get(i).iconResId();

            builder.setTitle(title);
            builder.setImage(new CarIcon.Builder(IconCompat.createWithResource(
                    getCarContext(),
                    iconResId
            )).build());
            // categoryId is a new local on each pass, so each lambda captures its own index and
            // not a shared loop value.
            builder.setOnClickListener(() -> toggleRoadObject(categoryId));
            gridBuilder.addItem(builder.build());
        }

        return new GridTemplate.Builder()
                .setHeader(createHeader())
                .setSingleList(gridBuilder.build())
                .build();
    }

    @NonNull
    private Header createHeader() {
        Header.Builder builder = new Header.Builder();
        builder.setStartHeaderAction(Action.BACK);
        builder.setTitle(getCarContext().getString(R.string.android_aa_road_objects));
        return builder.build();
    }

    /**
     * The screen keeps no copy of the state. After invalidate() the rebuilt grid reads the new
     * value from nativeGetRoadObjects.
     */
    private void toggleRoadObject(int roadObjectType) {
        RadarDetectorEngine.nativeToggleRoadObject(roadObjectType);
        invalidate();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Runs on creation and after each invalidate(). The map controller keeps the shared
        // surface renderer drawing the map behind the grid, which is built fresh every time.
        MapWithContentTemplate.Builder builder = new MapWithContentTemplate.Builder();
        builder.setMapController(CarHelper.createMapController(getCarContext(), getSurfaceRenderer()));
        builder.setContentTemplate(createGridTemplate());
        return builder.build();
    }

    /**
     * index is the position in the array returned by RadarDetectorEngine.nativeGetRoadObjects().
     */
    private record CategoryData(
            int index,
            @StringRes int nameResId,
            @DrawableRes int iconResId,
            @DrawableRes int iconEnabledResId
    ) {
    }
}
