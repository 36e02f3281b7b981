/*
 * Builds the subject and body for mailing a map object's report. The constructor joins two string
 * resources into the subject. buildText gathers category, type label, coordinates, limit, view
 * side, angle and segment length into lines, stores them as the builder's text and returns them.
 * getType returns null, leaving the caller to set the intent type.
 */
package com.norbetra.antiradar.util.share;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.util.UIHelper;

class MapObjectEmailShare extends ShareBuilder {
    private MapObject object;

    MapObjectEmailShare(Activity activity, MapObject object) {
        super(activity);
        this.object = object;
        // The subject reads "<subject> (<share text>)".
        setSubject(activity.getString(R.string.TapActionSubj) + " (" + getActivity().getString(R.string.ShareSubjectText) + ")");
    }

    @Override
    public @Nullable
    String getType() {
        return null;
    }

    public String buildText() {
        String objInfo = "";
        String typeFilterStr = "";

        String category = UIHelper.getCameraCategoryDescription(getActivity(), object.getRecordType(), false);
        int type = object.getFlags();
        typeFilterStr = UIHelper.buildTypeFilterLabel(getActivity(), type);

        final String catName = category;
        // Only the object's first coordinate is formatted.
        final String coordsFormat = getActivity().getString(R.string.ShareCoordinatesCaption) + ": " + NavigationEngine.nativeFormatCoordinates(object.getCoords()[0].getLon(), object.getCoords()[0].getLat(), 0);

        int m_Limit = object.getLimit();
        int deg = (int)object.getDir();
        String limit = getActivity().getString(R.string.ShareSpeedLimitCaptionEx) + ": " + m_Limit;
        // Backshot categories get the rear-view label; all others get the front-view label.
        String posType = getActivity().getString(R.string.TapActionPos) + ": " + ((UIHelper.isBackshotCategory(object.getRecordType())) ? getActivity().getString(R.string.TapActionRV) : getActivity().getString(R.string.TapActionFV));
        String angle = getActivity().getString(R.string.TapActionAV) + ": " + deg;
        String summary = getActivity().getString(R.string.TapActionSV) + ": " + 1;
        String segLen = getActivity().getString(R.string.ShareSegmentLengthCaption) + ": " + object.getLength();

        // Every field, including the last, ends with a newline.
        objInfo = catName + "\n" + typeFilterStr + "\n" + coordsFormat + "\n" + limit + "\n" + posType + "\n" + angle + "\n" + summary + "\n" + segLen + "\n";
        // The text is stored for a later build and also returned, so a caller can put it straight
        // into an extra.
        setText(objInfo);

        return objInfo;
    }
}
