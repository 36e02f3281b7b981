/*
 * Defines the actions offered for a downloadable asset row. Each constant holds an icon and a
 * title resource and overrides invoke with its own behaviour. Download and update constants go
 * through WebAssetManager.INSTANCE.startDownload, and delete and cancel constants call the unit
 * directly. The voice constants set the unit's active-voice flag, change the AudioEngine voice and
 * reload the adapter. EXPLORE_MAP opens MainActivity centred on the asset's region.
 */
package com.norbetra.antiradar.downloader;

import android.content.Intent;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.core.MapPoint;

public enum MenuItem
{
    /**
     * Every constant uses the same icon, so only the title tells the actions apart.
     */
    DOWNLOAD(R.drawable.ic_file_download_white_24dp, R.string.action_download)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            WebAssetManager.INSTANCE.startDownload(unit, adapter.activity);
        }
    },

    DELETE_MAP(R.drawable.ic_file_download_white_24dp, R.string.action_delete_map)
    {
        // DELETE_MAP and DELETE_VOICE both end up calling remove2 on the unit.
        private void deleteNode(WebAssetUnit unit){
            unit.remove2();
        }

        // This overload ignores the adapter and only forwards to the one-argument form.
        private void deleteNode(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            deleteNode(unit);
        }


        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            deleteNode(unit);
        }
    },

    DELETE_VOICE(R.drawable.ic_file_download_white_24dp, R.string.action_delete_voice)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            unit.remove2();
        }
    },


    CANCEL_MAP(R.drawable.ic_file_download_white_24dp, R.string.action_cancel)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            unit.cancel();
        }
    },

    CANCEL_VOICE(R.drawable.ic_file_download_white_24dp, R.string.action_cancel_download)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            unit.cancel();
        }
    },

    EXPLORE_MAP(R.drawable.ic_file_download_white_24dp, R.string.action_explore)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            // The map is centred on the middle of the region's bounding box.
            MapPoint center = unit.getRegionBBox().getCenter();

            Intent intent = new Intent(adapter.activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Longitude goes first and latitude second, the order ShowMapPointTask takes them in.
            intent.putExtra("show_on_map", new MainActivity.ShowMapPointTask(center.getLon(), center.getLat(), true));
            adapter.activity.startActivity(intent);

            // The current screen closes after handing off to the map. It is kept when it is
            // already MainActivity, since that is the target of the intent.
            if (!(adapter.activity instanceof MainActivity))
            {
                adapter.activity.finish();
            }
        }
    },


    UPDATE_MAP(R.drawable.ic_file_download_white_24dp, R.string.action_update)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            WebAssetManager.INSTANCE.startDownload(unit, adapter.activity);
        }
    },

    UPDATE_VOICE(R.drawable.ic_file_download_white_24dp, R.string.action_update_voice)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            WebAssetManager.INSTANCE.startDownload(unit, adapter.activity);
        }
    },

    USE_VOICE(R.drawable.ic_file_download_white_24dp, R.string.action_use_voice)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            // The flag is set before reloadItems, so the reloaded list reflects the newly chosen
            // voice.
            unit.setActiveVoice(true);
            AudioEngine.INSTANCE.setVoice(unit.getLanguageState(), unit.assetKey);
            adapter.reloadItems();
        }

    },

    DO_NOT_USE_VOICE(R.drawable.ic_file_download_white_24dp, R.string.action_do_not_use_voice)
    {
        @Override
        void invoke(WebAssetUnit unit, WebAssetAdapter adapter)
        {
            unit.setActiveVoice(false);
            AudioEngine.INSTANCE.resetVoice();
            adapter.reloadItems();
        }

    };

    @DrawableRes
    final int icon;

    /**
     * The icon and title fields are package-private, so the adapter in this package can read them
     * directly.
     */
    @StringRes
    final int title;

    MenuItem(int icon, int title)
    {
        this.icon = icon;
        this.title = title;
    }

    /**
     * Every constant must override this method, because the enum is abstract over invoke.
     */
    abstract void invoke(WebAssetUnit unit, WebAssetAdapter adapter);

}
