/*
 * Prepares a plain-text share of a map object. The constructor formats the first coordinate, fills
 * a message resource with the coordinates, address and name, and stores subject and text for
 * ShareBuilder.build.
 */
package com.norbetra.antiradar.util.share;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;

class MapObjectTextShare extends ShareBuilder {
    MapObjectTextShare(Activity activity, MapObject mo) {
        super(activity);
        Context cnt = getActivity();

        // Форматирование координат в выбранном формате:
        String latLonTxt = NavigationEngine.nativeFormatCoordinates(mo.getCoords()[0].getLon(), mo.getCoords()[0].getLat(), 1);

        String shareTitle = cnt.getString(R.string.ShareTitleCoords);
        // The arguments fill the resource's placeholders in this order: coordinates, address,
        // name.
        String shareMessage = cnt.getString(R.string.ShareMessageCoords, latLonTxt, mo.getAddress(), mo.getName());

        setSubject(shareTitle);
        setText(shareMessage);
    }

    @Override
    public @Nullable
    String getType() {
        return null;
    }
}
