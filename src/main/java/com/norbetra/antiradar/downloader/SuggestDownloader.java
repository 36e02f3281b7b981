/*
 * Runs a suggestion panel in MainActivity that offers the single asset WebAssetManager picks
 * through findUnitToDownload. When the map is updated, mapObserver picks a new unit, and
 * storageCallback redraws the panel on each status or progress event. updateState is the only
 * method that decides whether the panel is visible and which of the progress ring, download label
 * and voice button appear. register and unregister attach and detach both listeners, so they must
 * be called in pairs. The panel also slides sideways with MainActivity's left animation.
 */
package com.norbetra.antiradar.downloader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.CircleProgress;

import java.util.List;
import java.util.Locale;

public class SuggestDownloader implements MainActivity.LeftAnimationTrackListener
{
    private final MainActivity activity;
    private final View panel;
    private final CircleProgress progressView;
    private final TextView statusText;
    private final Button voiceButton;
    private final TextView voiceLabel;
    private final TextView regionLabel;
    private final TextView downloadLabel;

    /**
     * When this is null the panel is hidden. Only mapObserver sets it, and only the voice button
     * clears it.
     */
    private WebAssetUnit assetUnit;

    /**
     * The constructor looks up all views at once, so the suggest_panel layout must already be in
     * the activity's view tree.
     */
    public SuggestDownloader(MainActivity activity)
    {
        this.activity = activity;

        panel = activity.findViewById(R.id.suggest_panel);
        voiceLabel = panel.findViewById(R.id.suggest_panel_voice_name);
        regionLabel = panel.findViewById(R.id.suggest_panel_region_name);
        statusText = panel.findViewById(R.id.suggest_panel_status);

        View progressPanel = panel.findViewById(R.id.suggest_progress_panel);

        progressView = progressPanel.findViewById(R.id.flat_progress);
        downloadLabel = progressPanel.findViewById(R.id.suggest_action_download);
        voiceButton = panel.findViewById(R.id.suggest_action_use_voice);

        // Tapping the progress ring cancels the download under way.
        progressView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (assetUnit != null)
                {
                    assetUnit.cancel();
                }
            }
        });

        // Tapping the label starts a download, or an update when the label shows the update text.
        downloadLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (assetUnit != null)
                {
                    WebAssetManager.INSTANCE.startDownload(assetUnit, SuggestDownloader.this.activity);
                }
            }
        });

        // Despite its id, this button clears voice flags and then hides the panel; it does not
        // apply the voice.
        voiceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (assetUnit != null)
                {
                    AssetType assetType = AssetType.assetVoice;
                    WebAssetUnit.clear03VoiceFlag(assetType);
                    // The second flag is cleared only for this one asset name, compared ignoring
                    // case.
                    if (assetUnit.getAssetName().equalsIgnoreCase("PavelVoice"))
                    {
                        WebAssetUnit.clearPavelVoiceFlag(assetType);
                    }
                    // Setting the unit to null before updateState hides the panel until the next
                    // mapUpdated event picks a new unit.
                    assetUnit =  null;
                    updateState();
                }
            }
        });

    }

    private void updateState()
    {
        boolean visible = assetUnit != null;
        if (visible)
        {
            // The panel stays visible while the unit is queued, verifying, downloading or
            // update-downloading, when it is a voice that needs updating, or when it is in
            // StateNone. In any other state, such as a fully downloaded map, it is hidden.
            boolean stateQueue = assetUnit.getState() == WebAssetUnit.WebAssetState.StateQueue;
            boolean stateDownloading = (assetUnit.getState() == WebAssetUnit.WebAssetState.StateDownloading) || (assetUnit.getState() == WebAssetUnit.WebAssetState.StateUpdateDownloading);
            // This applies to voice assets only, so a map in StateDownloadedNeedUpdate hides the
            // panel.
            boolean stateNeedUpdate = (assetUnit.getAssetType() == AssetType.assetVoice) && ((assetUnit.getState() == WebAssetUnit.WebAssetState.StateUpdateDownloading) || (assetUnit.getState() == WebAssetUnit.WebAssetState.StateDownloadedNeedUpdate));
            boolean verifying = assetUnit.isVerifying();
            visible = stateQueue || verifying || stateDownloading || stateNeedUpdate || (assetUnit.getState() == WebAssetUnit.WebAssetState.StateNone);

            if (visible)
            {
                boolean voice = assetUnit.getAssetType() == AssetType.assetVoice;

                // The progress ring shows while the unit is busy, and the download label shows
                // while it is idle. The voice button shows only when the unit is idle and is a
                // voice asset.
                UIHelper.setVisibleOrGone(stateDownloading || verifying || stateQueue, progressView);
                UIHelper.setVisibleOrGone(!(stateDownloading || stateQueue || verifying), downloadLabel);
                UIHelper.setVisibleOrGone(!(stateDownloading || stateQueue || verifying) && assetUnit.getAssetType() == AssetType.assetVoice, voiceButton);
                UIHelper.setVisibleOrGone(voice, voiceLabel);

                if (voice)
                {
                    // A non-positive id means no string matches the name, so the label is blanked
                    // instead of left stale.
                    int stringId = UIHelper.getStringResourceId(activity.getApplicationContext(), assetUnit.getAssetName());
                    if (stringId > 0)
                    {
                        voiceLabel.setText(activity.getApplicationContext().getString(stringId));
                    }
                    else
                    {
                        voiceLabel.setText("");
                    }
                }
                // Both of these names take their label from the asset name, while every other
                // asset uses its group.
                if (!assetUnit.getAssetName().equalsIgnoreCase("RURepublicOfCrimea") && !assetUnit.getAssetName().equalsIgnoreCase("UARepublicOfCrimea"))
                {
                    int stringId = UIHelper.getStringResourceId(activity.getApplicationContext(), assetUnit.getAssetGroup());
                    if (stringId > 0)
                    {
                        regionLabel.setText(activity.getApplicationContext().getString(stringId));
                    }
                    else
                    {
                        regionLabel.setText("");
                    }
                }
                else
                {
                    int stringId = UIHelper.getStringResourceId(activity.getApplicationContext(), assetUnit.getAssetName());
                    if (stringId > 0)
                    {
                        regionLabel.setText(activity.getApplicationContext().getString(stringId));
                    }
                    else
                    {
                        regionLabel.setText("");
                    }
                }

                String status;
                if (verifying)
                {
                    // progress is a fraction, truncated to a whole percent. For example, 0.375
                    // gives 37.
                    progressView.setProgress((int) (assetUnit.progress * 100));
                    status = activity.getString(R.string.assets_file_verifying);
                }
                else if (stateDownloading)
                {
                    progressView.setProgress((int) (assetUnit.progress * 100));
                    // Locale.US keeps the digits in ASCII, and %% prints a literal percent sign. A
                    // progress of 0.375 gives the downloading text followed by " 37%".
                    status = String.format(Locale.US, "%1$s %2$d%%", activity.getString(R.string.asset_status_downloading), (int) (assetUnit.progress * 100));
                }
                else if (stateQueue)
                {
                    status = activity.getString(R.string.asset_status_queued);
                }
                else
                {
                    // In the idle state the panel shows the file size, and the label switches to
                    // the update text only for StateDownloadedNeedUpdate.
                    status = StringHelper.formatByteSize(assetUnit.getFileSize());
                    downloadLabel.setText(assetUnit.getState() == WebAssetUnit.WebAssetState.StateDownloadedNeedUpdate ? R.string.action_update_voice : R.string.action_download);
                }

                statusText.setText(status);
            }
        }

        // This runs even when assetUnit is null, so clearing the unit always hides the panel.
        UIHelper.setVisibleOrGone(visible, panel);
    }

    public void unregister()
    {
        NavApplication.get().removeObserver(mapObserver);
        // Passing a null callback detaches storageCallback, so no more storage events reach this
        // panel.
        WebAssetManager.INSTANCE.setCallbackForUnits(null, true);
    }

    public void register()
    {
        WebAssetManager.INSTANCE.setCallbackForUnits(storageCallback, true);
        NavApplication.get().addObserver(mapObserver);
    }

    private final WebAssetManager.StorageCallback storageCallback = new WebAssetManager.StorageCallback()
    {
        @Override
        public void onStatusChanged(List<WebAssetManager.StorageCallbackData> aAssets)
        {
            // Events arriving while no unit is chosen are ignored, and so is an empty status list.
            if (assetUnit == null) return;

            if (!aAssets.isEmpty())
            {
                updateState();
            }
        }

        @Override
        public void onProgress(String assetName, long receivedBytes, long fullBytes)
        {
            // The asset name is not checked, so a progress event for any asset redraws the whole
            // panel.
            if (assetUnit == null) return;

            updateState();
        }
    };

    private final NavApplication.MapUpdatedObserver mapObserver = new NavApplication.MapUpdatedObserver()
    {
        @Override
        public void mapUpdated()
        {
            // This may return null, and in that case the panel is hidden.
            assetUnit = WebAssetManager.INSTANCE.findUnitToDownload();
            updateState();
        }
    };

    /**
     * Neither track event changes the panel; only onTrackLeftAnimation moves it.
     */
    @Override
    public void onTrackFinished(boolean show)
    {
    }

    @Override
    public void onTrackStarted(boolean start)
    {
    }

    @Override
    public void onTrackLeftAnimation(float val)
    {
        // The float is truncated to whole pixels for the left margin, so 120.7 becomes 120.
        // Setting the params again makes the layout apply the new margin.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        mlp.leftMargin = (int) val;
        panel.setLayoutParams(mlp);
    }


}
