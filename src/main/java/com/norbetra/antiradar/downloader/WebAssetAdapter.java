/*
 * Backs a RecyclerView with sticky section headers that lists downloadable map or voice assets,
 * the storages they can move to, and the group rows whose siblings can be opened. The adapter is
 * always in one view state. Each enter method sets that state, saves the scroll position on
 * navStack through pushState, and reloads from WebAssetManager. goBack pops the saved position and
 * returns to the parent state. reloadItems fills units, then refreshList sorts them, assigns
 * section keys and rebuilds the key map, and every header id, row kind and bind reads the keys and
 * counts built there. While registered, storageCallback rebinds visible rows or reloads the whole
 * list.
 */
package com.norbetra.antiradar.downloader;

import android.app.Activity;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseViewHolder;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.storage.FileCopier;
import com.norbetra.antiradar.storage.StorageInfo;
import com.norbetra.antiradar.util.ActionSheet;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class WebAssetAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {

    /**
     * True while the list shows search results; this turns off sorting and sectioning and changes
     * how rows and status updates are handled.
     */
    private boolean searching;
    /**
     * Text matched against each unit's version when searching; exitSearch clears it.
     */
    private String searchQuery;
    private AssetType assetType;
    private final RecyclerView recyclerView;
    private final StickyRecyclerHeadersDecoration headerDecoration;
    /**
     * Root state; goBack reports that it cannot go further back from here.
     */
    private AssetsViewState viewState = AssetsViewState.DOWNLOADED_NEAR_ASSETS;
    /**
     * Whether the near-assets list has a second action row after the download row; each extra row
     * shifts later item positions by one.
     */
    private boolean hasExtraRow;
    /**
     * Saved into every NavState and restored by goBack; it can only be cleared while searching.
     */
    private boolean atRoot = true;
    protected final Activity activity;
    /**
     * Group unit whose siblings are listed in the two IN_ states; set before entering them.
     */
    private WebAssetUnit primaryUnit = null;
    /**
     * Number of leading rows in sortOrder 0 or 1; the action rows start at this position in the
     * near-assets state.
     */
    private int nearAssetsCount;
    /**
     * Backing list for every state except MOVE_ASSETS, which lists moveItems instead.
     */
    private final List<WebAssetUnit> units = new ArrayList<>();
    private List<StorageInfo> moveItems = new ArrayList<>();
    /**
     * Maps assetKey to unit so that status callbacks can skip keys that are not in the current
     * list.
     */
    private final Map<String, WebAssetUnit> unitsById = new HashMap<>();
    /**
     * Header text keyed by the section key that buildSections also writes into each unit's
     * priority.
     */
    private final SparseArray<String> sectionTitles = new SparseArray<>();
    /**
     * One entry per pushState call, popped by goBack to restore the previous scroll position.
     */
    private final Stack<NavState> navStack = new Stack<>();
    private final WebAssetFragment fragment;

    /**
     * Near-assets is the root. DOWNLOAD_ASSETS and MOVE_ASSETS are opened from its action rows,
     * and the two IN_ states list the siblings of one group unit.
     */
    private enum AssetsViewState {
        DOWNLOADED_NEAR_ASSETS,
        DOWNLOAD_ASSETS,
        MOVE_ASSETS,
        IN_PRIMARY_ASSETS,
        IN_NEAR_DOWNLOADED_PRIMARY_ASSETS
    }

    /**
     * Row for one storage location; the row of the current storage shows a checked box, and a tap
     * asks to move the assets there.
     */
    private class StorageUnitViewHolder extends BaseViewHolder {

        @NonNull
        private final TextView storagePath;

        @NonNull
        private final TextView storageSize;

        @NonNull
        private final CheckBox checkBox;

        StorageUnitViewHolder(final View itemView) {
            super(itemView);
            this.storagePath = itemView.findViewById(R.id.storage_path);
            this.storageSize = itemView.findViewById(R.id.storage_size);
            this.checkBox = itemView.findViewById(androidx.appcompat.R.id.checkbox);
            itemView.setOnClickListener(mClickListener);
        }

        /**
         * The checkbox is compared by position, so the order of moveItems must match the storage
         * controller's indices.
         */
        public void bind(final StorageInfo info, int pos) {
            super.bind(info, pos);
            this.storagePath.setText(info.getPath());
            this.storageSize.setText(DistanceFormatter.formatDataSize(info.freeSize));
            this.checkBox.setChecked(pos == fragment.getStorageController().getCurrentIndex());
        }

        @Override
        public void bind(final Object item, int pos) {
            bind((StorageInfo) item, pos);
        }

        @NonNull
        private final View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the storage already in use does nothing.
                if (index == fragment.getStorageController().getCurrentIndex()) return;
                // A pending asset update blocks the move, and the user gets a dialog instead.
                if (WebAssetManager.INSTANCE.hasPendingUpdate()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.map_settings_title)
                            .setMessage(R.string.error_maps_waiting_when_restart_1)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                // The target storage needs room for the assets plus a 10 MB reserve
                if (((StorageInfo) mItem).freeSize > (FileCopier.getAssetsSize() + 10L * 1024 * 1024)) {
                    fragment.getStorageController().moveStorage(index, true);
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.map_settings_title)
                            .setMessage(R.string.map_store_place_no_space)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        };

        @NonNull
        final WebAssetAdapter getOuter() {
            return WebAssetAdapter.this;
        }
    }


    /**
     * Row for one asset unit, either a single map or voice or a group unit that stands for its
     * siblings. A tap on the row, the status icon or a long press leads either to a direct action
     * or to an action sheet built from MenuItem values.
     */
    private class ItemViewHolder extends BaseViewHolder implements ActionSheet.ActionSheetListener {

        private final TextView mName;
        private final TextView mFoundName;
        private final TextView mSize;
        private final TextView mSubtitle;
        /**
         * Actions last shown in the sheet; onOtherButtonClick maps a button index back to the
         * entry at the same index.
         */
        private List<MenuItem> items = new ArrayList<>();
        private final DownloaderStatusIcon mStatusIcon;
        private final ImageView imageUsed;

        ItemViewHolder(final View itemView) {
            super(itemView);

            mStatusIcon = new DownloaderStatusIcon(itemView.findViewById(R.id.icon)) {
                @Override
                protected int selectIcon(WebAssetUnit unit) {
                    // Group rows in the two list states get a cloud icon chosen by whether their
                    // siblings are ready.
                    switch (viewState) {
                        case DOWNLOADED_NEAR_ASSETS:
                        case DOWNLOAD_ASSETS:
                            if (unit.isAutoRenew()) {
                                // Theme attributes of the cloud icons
                                return WebAssetManager.INSTANCE.isSiblingReady(unit) ?
                                        2130969022 :
                                        2130969023;
                            }
                        // Other rows, and non-group rows in the list states, fall through to the
                        // base icon choice.
                        default:
                            return super.selectIcon(unit);
                    }
                }

                @Override
                protected void updateIcon(WebAssetUnit unit) {
                    super.updateIcon(unit);
                    // The icon takes focus only for a group unit that is not fully downloaded.
                    mIcon.setFocusable(unit.isAutoRenew() && unit.getState() != WebAssetUnit.WebAssetState.StateDownloaded);
                }
            }.setOnIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processClick(true);
                }
            }).setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WebAssetUnit) mItem).cancel();
                }
            });

            mName = itemView.findViewById(R.id.name);
            mSubtitle = itemView.findViewById(R.id.subtitle);
            mFoundName = itemView.findViewById(R.id.found_name);
            mSize = itemView.findViewById(R.id.size);
            imageUsed = itemView.findViewById(R.id.image_used);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A group unit opens its sibling list in the list states, but inside a sibling
                    // list it acts like an ordinary item. From DOWNLOAD_ASSETS the list is all
                    // siblings; from the near state it is the available siblings.
                    if (((WebAssetUnit) mItem).isAutoRenew()) {
                        if (viewState == AssetsViewState.DOWNLOAD_ASSETS) {
                            getOuter().enterPrimaryAssets((WebAssetUnit) mItem);
                        } else if (viewState == AssetsViewState.IN_PRIMARY_ASSETS || viewState == AssetsViewState.IN_NEAR_DOWNLOADED_PRIMARY_ASSETS) {
                            processClick(false);
                        } else {
                            getOuter().enterNearDownloadedPrimary((WebAssetUnit) mItem);
                        }
                    } else {
                        processClick(false);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    processLongClick();
                    return true;
                }
            });
        }

        /**
         * A tap on the icon acts at once: download for StateNone or StateDownloadedNeedUpdate,
         * cancel while queued or downloading. A tap on the row opens the action sheet instead.
         * States not listed here, such as StateUpdateQueue, do nothing.
         */
        private void processClick(boolean isIcon) {
            switch (((WebAssetUnit) mItem).getState()) {
                case StateNone:
                case StateDownloadedNeedUpdate:
                    if (isIcon) MenuItem.DOWNLOAD.invoke((WebAssetUnit) mItem, getOuter());
                    else processLongClick();
                    break;

                case StateQueue:
                case StateDownloading:
                case StateUpdateDownloading:
                    if (isIcon) MenuItem.CANCEL_MAP.invoke((WebAssetUnit) mItem, getOuter());
                    else processLongClick();
                    break;

                case StateDownloaded:
                    processLongClick();
                    break;
            }
        }

        private void processLongClick() {
            // Cleared first so that an early return leaves no stale actions for
            // onOtherButtonClick.
            items.clear();
            // Group rows in the two list states get no sheet; they open their siblings on a tap
            // instead.
            if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS && ((WebAssetUnit) mItem).isAutoRenew()) {
                return;
            }
            if (viewState == AssetsViewState.DOWNLOAD_ASSETS && ((WebAssetUnit) mItem).isAutoRenew()) {
                return;
            }
            switch (((WebAssetUnit) mItem).getState()) {
                case StateDownloaded:
                    if (assetType == AssetType.assetMap) {

                        items.add(MenuItem.EXPLORE_MAP);
                        items.add(MenuItem.DELETE_MAP);

                    } else if (assetType == AssetType.assetVoice) {

                        // Voices offer "use" or "do not use" depending on whether this voice is
                        // the active one.
                        items.add(((WebAssetUnit) mItem).isActiveVoice() ? MenuItem.DO_NOT_USE_VOICE : MenuItem.USE_VOICE);
                        items.add(MenuItem.DELETE_VOICE);

                    }
                    break;

                case StateNone:

                    items.add(MenuItem.DOWNLOAD);
                    break;

                case StateDownloadedNeedUpdate:
                    if (assetType == AssetType.assetMap) {

                        items.add(MenuItem.UPDATE_MAP);
                        items.add(MenuItem.EXPLORE_MAP);
                        items.add(MenuItem.DELETE_MAP);

                    } else if (assetType == AssetType.assetVoice) {

                        items.add(((WebAssetUnit) mItem).isActiveVoice() ? MenuItem.DO_NOT_USE_VOICE : MenuItem.USE_VOICE);
                        items.add(MenuItem.UPDATE_VOICE);
                        items.add(MenuItem.DELETE_VOICE);

                    }
                    break;

                case StateQueue:
                case StateDownloading:
                    if (assetType == AssetType.assetMap) {

                        items.add(MenuItem.CANCEL_MAP);

                    } else if (assetType == AssetType.assetVoice) {

                        items.add(MenuItem.CANCEL_VOICE);

                    }

                    break;

                case StateUpdateDownloading:
                case StateUpdateQueue:
                    if (assetType == AssetType.assetMap) {

                        items.add(MenuItem.EXPLORE_MAP);
                        items.add(MenuItem.DELETE_MAP);
                        items.add(MenuItem.CANCEL_MAP);

                    } else if (assetType == AssetType.assetVoice) {

                        items.add(((WebAssetUnit) mItem).isActiveVoice() ? MenuItem.DO_NOT_USE_VOICE : MenuItem.USE_VOICE);
                        items.add(MenuItem.UPDATE_VOICE);
                        items.add(MenuItem.DELETE_VOICE);
                        items.add(MenuItem.CANCEL_VOICE);

                    }
                    break;

            }

            // A state with no actions, or an asset type that is neither map nor voice, shows no
            // sheet.
            if (items.isEmpty())
                return;

            // Button titles are added in the same order as items, so a sheet index is also an
            // index into items.
            final List<String> names = new ArrayList<>();
            for (final MenuItem item : items) {
                names.add(fragment.getContext().getString(item.title));
            }

            ActionSheet.newBuilder(fragment.getContext(), ((PrefActivity) activity).getSupportFragmentManager())
                    .setCancelButtonTitle(fragment.getString(R.string.button_cancel))
                    .setOtherButtonTitles(names)
                    .setCancelableOnTouchOutside(true)
                    .setListener(this).show();
        }

        public void bind(final WebAssetUnit assetUnit) {
            super.bind(assetUnit);
            UIHelper.hide(imageUsed);

            // In search results the row shows the group name and the version, with the first match
            // of the query in bold. For example, version "Berlin" with query "erl" gives index 1
            // and end 4, so "erl" is bold. When nothing matches, index is -1 and no span is set.
            if (searching) {
                mName.setMaxLines(1);
                mName.setText(UIHelper.getStringOrKey(fragment.getContext(), ((WebAssetUnit) mItem).getAssetGroup()));
                String lowerName = ((WebAssetUnit) mItem).version.toLowerCase();
                final SpannableStringBuilder sb = new SpannableStringBuilder(((WebAssetUnit) mItem).version);
                int index = lowerName.indexOf(searchQuery);
                int end = index + searchQuery.length();
                if (index > -1) {
                    final StyleSpan span = new StyleSpan(Typeface.BOLD);
                    sb.setSpan(span, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mFoundName.setText(sb);
                // Only non-group rows clear the subtitle here; a group row keeps whatever subtitle
                // it showed before.
                if (!((WebAssetUnit) mItem).isAutoRenew()) {
                    UIHelper.setTextOrHide(mSubtitle, "");
                }
                UIHelper.setVisibleOrGone(searching, mFoundName);
            } else if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS) {

                mName.setMaxLines(2);
                mName.setText(UIHelper.getStringOrKey(fragment.getContext(), ((WebAssetUnit) mItem).getAssetGroup()));

                if (!((WebAssetUnit) mItem).isAutoRenew()) {
                    UIHelper.setTextOrHide(mSubtitle, ((WebAssetUnit) mItem).title);
                }

                long size;
                // A group row shows how many siblings are available and their summed size; a
                // single unit shows its own file size and an empty subtitle.
                if (((WebAssetUnit) mItem).isAutoRenew()) {
                    int countStringId = assetType == AssetType.assetMap ? R.string.map_update_available : R.string.voice_update_available;
                    String countString = activity.getString(countStringId);
                    UIHelper.setTextOrHide(mSubtitle, countString + String.format(Locale.US, ": %d", WebAssetManager.INSTANCE.countSiblingAvailable((WebAssetUnit) mItem)));
                    size = WebAssetManager.INSTANCE.sumSiblingAvailableSize((WebAssetUnit) mItem);
                } else {
                    size = ((WebAssetUnit) mItem).getFileSize();
                    mSubtitle.setText("");
                    UIHelper.show2(mSubtitle);
                }
                UIHelper.show2(mSize);

                mSize.setText(StringHelper.formatByteSize(size));
                mStatusIcon.update((WebAssetUnit) mItem);
            } else if (viewState == AssetsViewState.DOWNLOAD_ASSETS) {
                mName.setMaxLines(2);
                mName.setText(UIHelper.getStringOrKey(fragment.getContext(), ((WebAssetUnit) mItem).getAssetGroup()));

                if (!((WebAssetUnit) mItem).isAutoRenew()) {
                    UIHelper.setTextOrHide(mSubtitle, ((WebAssetUnit) mItem).title);
                }

                long size;
                // Unlike the near state, this counts ready siblings and sums the size of every
                // sibling.
                if (((WebAssetUnit) mItem).isAutoRenew()) {
                    int countStringId = assetType == AssetType.assetMap ? R.string.map_update_available : R.string.voice_update_available;
                    String countString = activity.getString(countStringId);
                    UIHelper.setTextOrHide(mSubtitle, countString + String.format(Locale.US, ": %d", WebAssetManager.INSTANCE.countSiblingReady((WebAssetUnit) mItem)));
                    size = WebAssetManager.INSTANCE.sumSiblingSize((WebAssetUnit) mItem);
                } else {
                    size = ((WebAssetUnit) mItem).getFileSize();
                    mSubtitle.setText("");
                    UIHelper.show2(mSubtitle);
                }
                UIHelper.show2(mSize);

                mSize.setText(StringHelper.formatByteSize(size));
                mStatusIcon.update((WebAssetUnit) mItem);
            } else if (viewState == AssetsViewState.IN_NEAR_DOWNLOADED_PRIMARY_ASSETS || viewState == AssetsViewState.IN_PRIMARY_ASSETS) {
                mName.setMaxLines(2);
                mName.setText(UIHelper.getStringOrKey(fragment.getContext(), ((WebAssetUnit) mItem).getAssetName()));

                // The "used" mark is shown only for the active voice, and only while the engine
                // uses recorded voices.
                if (assetType == AssetType.assetVoice && NavigationEngine.nativeIsUseRecordedVoice() && ((WebAssetUnit) mItem).isActiveVoice()) {
                    UIHelper.show2(imageUsed);
                }
                UIHelper.hide(mSize);
                UIHelper.show2(mSubtitle);
                mSubtitle.setText(StringHelper.formatByteSize(((WebAssetUnit) mItem).getFileSize()));
                mStatusIcon.update((WebAssetUnit) mItem);
            }
        }

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            if (items == null)
                return;
            // Ignores an index past the end of items, which cannot happen while the sheet and
            // items stay in step.
            if (index + 1 > items.size())
                return;
            final MenuItem item = items.get(index);
            item.invoke((WebAssetUnit) mItem, getOuter());
        }

        @Override
        public void bind(Object item) {
            bind((WebAssetUnit) item);
        }

        @NonNull
        final WebAssetAdapter getOuter() {
            return WebAssetAdapter.this;
        }
    }

    /**
     * Action row under the near assets; its bound index picks the action on tap, 0 for downloads
     * and 1 for moving storage.
     */
    private class ExtViewHolder extends BaseViewHolder {

        @NonNull
        private final TextView mTitle;

        ExtViewHolder(final View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(2131296614);
            itemView.setOnClickListener(mClickListener);
        }

        @Override
        public void bind(Object item, int pos) {
            bind((String) item, pos);
        }

        public void bind(final String item, int pos) {
            super.bind(item, pos);
            mTitle.setText(item);
        }

        @NonNull
        private final View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == 0) {
                    enterDownloadAssets();
                }
                if (index == 1) {
                    enterMoveAssets();
                }
            }
        };

        @NonNull
        final WebAssetAdapter getOuter() {
            return WebAssetAdapter.this;
        }
    }

    /**
     * Sticky header view; its text depends on the view state and on the section key of the row at
     * the given position.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        final private TextView mTitle;

        HeaderViewHolder(final View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(androidx.loader.R.id.title);
        }

        public void bind(int pos) {
            // The first header of the near state shows the total size of ready assets for the
            // type, or empty text when that size is 0.
            if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS && pos == 0) {
                String sizeString = "";
                final long size = WebAssetManager.INSTANCE.getReadySize(assetType);
                if (size > 0) {
                    String sumStringId = assetType == AssetType.assetMap ? fragment.getString(R.string.maps_downloaded) : fragment.getString(R.string.voices_downloaded);
                    sizeString = sumStringId + " ( " + StringHelper.formatByteSize(size) + " )";
                }
                mTitle.setText(sizeString);
            } else if (viewState == AssetsViewState.DOWNLOAD_ASSETS) {
                // In the download list the header text comes from the row's section key, which
                // buildSections stored in priority.
                final WebAssetUnit unit = units.get(pos);
                mTitle.setText(sectionTitles.get(unit.priority));
            } else
                mTitle.setText("");
        }
    }

    /**
     * Registers the header decoration on the fragment's RecyclerView at once, so the view must
     * already exist when the adapter is built.
     */
    WebAssetAdapter(@NonNull WebAssetFragment fragment, AssetType assetType, boolean extRow) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.assetType = assetType;
        this.recyclerView = fragment.getRecyclerView();
        this.headerDecoration = new StickyRecyclerHeadersDecoration(this);
        this.recyclerView.addItemDecoration(this.headerDecoration);
        this.hasExtraRow = extRow;
    }

    /**
     * Sorts units by localized group name, except in search results. Sections are then built from
     * that order, so sorting must come first. The key map is rebuilt and the cached headers are
     * dropped before the list is redrawn.
     */
    private void refreshList() {
        if (!searching)
            Collections.sort(units, new Comparator<WebAssetUnit>() {
                @Override
                public int compare(WebAssetUnit lhs, WebAssetUnit rhs) {
                    String lhsName = UIHelper.getStringOrKey(NavApplication.get().getApplicationContext(), lhs.getAssetGroup());
                    String rhsName = UIHelper.getStringOrKey(NavApplication.get().getApplicationContext(), rhs.getAssetGroup());
                    return lhsName.compareTo(rhsName);
                }
            });
        buildSections();
        unitsById.clear();
        for (final WebAssetUnit unit : units) {
            unitsById.put(unit.assetKey, unit);
        }
        headerDecoration.invalidateHeaders();
        notifyDataSetChanged();
    }

    /**
     * Each enter method sets viewState before pushState, because pushState reloads using the
     * current state.
     */
    private void enterDownloadAssets() {
        viewState = AssetsViewState.DOWNLOAD_ASSETS;
        pushState(null, true);
        reloadItems();
    }

    private void enterPrimaryAssets(WebAssetUnit item) {
        primaryUnit = item;
        viewState = AssetsViewState.IN_PRIMARY_ASSETS;
        pushState(null, true);
        reloadItems();
    }

    private void enterMoveAssets() {
        viewState = AssetsViewState.MOVE_ASSETS;
        pushState(null, true);
        reloadItems();
    }

    private void enterNearDownloadedPrimary(WebAssetUnit item) {
        primaryUnit = item;
        viewState = AssetsViewState.IN_NEAR_DOWNLOADED_PRIMARY_ASSETS;
        pushState(null, true);
        reloadItems();
    }

    // Header keys: 0 and 1 for the near groups, first letter + 20 for alphabetical sections
    private void buildSections() {
        // Reset before the early returns, so that search results and sibling lists have no near
        // rows and no section titles.
        nearAssetsCount = 0;
        sectionTitles.clear();
        if (searching) {
            return;
        }
        if (viewState == AssetsViewState.IN_PRIMARY_ASSETS || viewState == AssetsViewState.IN_NEAR_DOWNLOADED_PRIMARY_ASSETS) {
            return;
        }
        int key = 0;
        int lastOrder = -1;

        // Rows in sortOrder 0 and 1 get keys 0 and 1, and each title is put once, at the first row
        // of the run. Every other row gets 20 plus its first character, for example a group named
        // "Austria" gives 20 + 65 = 85 with title "A". A title is added only when the key changes
        // from the previous row.
        for (final WebAssetUnit unit : units) {
            final int order = unit.sortOrder;
            switch (order) {
                case 0:
                    if (order != lastOrder) {
                        sectionTitles.put(key = 0, NavApplication.get().getString(R.string.assets_downloaed_near));
                        lastOrder = unit.sortOrder;
                    }
                    nearAssetsCount++;
                    break;
                case 1:
                    if (order != lastOrder) {
                        // Key 1 gets a title only for maps and voices; for other types it is left
                        // without one.
                        if (assetType == AssetType.assetMap) {
                            sectionTitles.put(1, NavApplication.get().getString(R.string.maps_downloaded));
                        } else if (assetType == AssetType.assetVoice) {
                            sectionTitles.put(1, NavApplication.get().getString(R.string.voices_downloaded));
                        }
                        lastOrder = unit.sortOrder;
                        key = 1;
                    }
                    nearAssetsCount++;

                    break;
                default:
                    String text = UIHelper.getStringOrKey(fragment.getContext(), unit.getAssetGroup());
                    final int firstChar = 20 + text.charAt(0);
                    if (firstChar != key) {
                        sectionTitles.put(firstChar, text.substring(0, 1).toUpperCase());
                    }
                    lastOrder = unit.sortOrder;
                    key = firstChar;
                    break;
            }
            // Each unit keeps the key of its section, which getHeaderId and the header binding
            // read later.
            unit.priority = key;
        }
    }

    /**
     * Kind 0 is an asset row and kind 3 a storage row; kinds 1 and 2, the action rows, use the
     * default layout.
     */
    private View inflateItemView(final ViewGroup parent, int viewKind) {
        switch (viewKind) {
            case 0:
                return inflateView(parent, R.layout.item_asset);
            case 3:
                return inflateView(parent, R.layout.item_storage);
            default:
                return inflateView(parent, R.layout.item_asset_ext);
        }
    }

    /**
     * Saves the first visible position and its top offset so that goBack can restore the scroll
     * exactly. When nothing is visible it saves position 0 with offset 0. The first push tells the
     * fragment that navigation has started. With reload set, a search is ended, which reloads, or
     * the list is reloaded directly, and then the fragment is told the state changed.
     */
    private void pushState(final WebAssetUnit selected, boolean reload) {
        final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int position = llm.findFirstVisibleItemPosition();
        final int offset;
        if (position > -1) {
            offset = llm.findViewByPosition(position).getTop();
        } else {
            position = 0;
            offset = 0;
        }

        boolean firstState_ = navStack.isEmpty();
        navStack.push(new NavState(selected, atRoot, position, offset));
        atRoot = atRoot & (!searching);
        if (firstState_)
            fragment.onNavigationStarted();
        llm.scrollToPosition(0);
        if (!reload)
            return;
        if (searching) {
            exitSearch();
        } else {
            reloadItems();
        }
        fragment.onViewStateChanged();
    }

    private View inflateView(final ViewGroup parent, int layout) {
        return LayoutInflater.from(activity).inflate(layout, parent, false);
    }

    /**
     * Holds one inner holder picked by view kind; kind 0 rows are the ones storageCallback
     * rebinds.
     */
    class ViewHolderWrapper extends RecyclerView.ViewHolder {
        @NonNull
        private final BaseViewHolder mHolder;
        private final int mKind;

        ViewHolderWrapper(final ViewGroup parent, final int viewKind) {
            super(inflateItemView(parent, viewKind));
            mKind = viewKind;
            if (viewKind == 1 || viewKind == 2)
                mHolder = new ExtViewHolder(itemView);
            else if (viewKind == 3)
                mHolder = new StorageUnitViewHolder(itemView);
            else
                mHolder = new ItemViewHolder(itemView);
        }

        void bind(int position) {
            // Action rows bind only a string and the index that ExtViewHolder uses to choose its
            // action.
            final int viewType = WebAssetAdapter.this.getItemViewType(position);
            if (viewType == 1) {
                int type = assetType == AssetType.assetMap ? R.string.download_map : R.string.download_voice;
                String emptyListStr = fragment.getContext().getString(type);
                mHolder.bind(emptyListStr, 0);
                return;
            } else if (viewType == 2) {
                mHolder.bind(fragment.getContext().getString(R.string.move), 1);
                return;
            }

            // In the near state, units after the action rows are shifted back past them. For
            // example, with nearAssetsCount 3 and the extra row, position 5 binds units.get(3).
            if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS)
                if (position >= nearAssetsCount)
                    position = position - (hasExtraRow ? 2 : 1);

            if (viewState == AssetsViewState.MOVE_ASSETS) {
                mHolder.bind(moveItems.get(position), position);
            } else {
                mHolder.bind(units.get(position));
            }
        }
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(inflateView(parent, R.layout.item_asset_header));
    }

    @Override
    public ViewHolderWrapper onCreateViewHolder(final ViewGroup parent, final int viewKind) {
        return new ViewHolderWrapper(parent, viewKind);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((HeaderViewHolder) holder, position);
    }

    public void bindHeader(final HeaderViewHolder holder, int position) {
        holder.bind(position);
    }

    public void bindWrapper(final ViewHolderWrapper holder, int position) {
        // Rows are recycled, so the background is set on every bind.
        holder.itemView.setBackgroundColor(ThemeManager.resolveThemeColor(fragment.getContext(), R.attr.colorBackground));
        holder.bind(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWrapper((ViewHolderWrapper) holder, position);
    }

    @Override
    public long getHeaderId(int position) {
        // Sibling lists and the storage list return -1 for every row.
        if (viewState == AssetsViewState.IN_NEAR_DOWNLOADED_PRIMARY_ASSETS || viewState == AssetsViewState.MOVE_ASSETS || viewState == AssetsViewState.IN_PRIMARY_ASSETS)
            return -1;
        // In the near state the action rows and all rows after them share header id 3, whose
        // header text is empty.
        if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS && position >= nearAssetsCount)
            return 3;
        return (long) units.get(position).priority;
    }

    @Override
    public int getItemCount() {
        // The near state counts one action row, or two with the extra row, on top of the units.
        if (viewState == AssetsViewState.MOVE_ASSETS)
            return moveItems.size();
        if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS)
            return units.size() + (hasExtraRow ? 2 : 1);
        return units.size();
    }

    /**
     * Must be paired with onPause, which clears the callback so that updates stop while paused.
     */
    void registerCallback() {
        WebAssetManager.INSTANCE.setCallbackForUnits(storageCallback, true);
    }

    void onPause() {
        WebAssetManager.INSTANCE.setCallbackForUnits(null, true);
    }

    /**
     * Returns true at the root so the caller can handle back itself; otherwise it moves to the
     * parent state. Every other state is entered through pushState, so the stack has an entry to
     * pop; Stack.pop throws if it is empty. Items are reloaded before the scroll is restored, so
     * that the saved position refers to the reloaded list.
     */
    boolean goBack() {
        if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS) {
            return true;
        } else if (viewState == AssetsViewState.DOWNLOAD_ASSETS) {
            viewState = AssetsViewState.DOWNLOADED_NEAR_ASSETS;
        } else if (viewState == AssetsViewState.MOVE_ASSETS) {
            viewState = AssetsViewState.DOWNLOADED_NEAR_ASSETS;
        } else if (viewState == AssetsViewState.IN_PRIMARY_ASSETS) {
            viewState = AssetsViewState.DOWNLOAD_ASSETS;
        } else if (viewState == AssetsViewState.IN_NEAR_DOWNLOADED_PRIMARY_ASSETS) {
            viewState = AssetsViewState.DOWNLOADED_NEAR_ASSETS;
        }
        NavState state = navStack.pop();
        atRoot = state.atRoot;
        reloadItems();
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(state.position, state.offset);
        fragment.onViewStateChanged();
        return false;
    }

    void reloadItems() {
        units.clear();
        // The near state lists available assets; when there are none it falls back to units near
        // the last known location. With no location fix, the coordinates stay 0, 0.
        if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS) {
            WebAssetManager.INSTANCE.fillAvailableList(assetType, units);
            if (units.isEmpty()) {
                double latitude = 0d;
                double longitude = 0d;
                final Location loc = LocationAnalyzer.INSTANCE.getLastLocation();
                final boolean valid = loc != null;
                if (valid) {
                    latitude = loc.getLatitude();
                    longitude = loc.getLongitude();
                }
                // Longitude is passed before latitude here.
                WebAssetManager.INSTANCE.collectUnitsNearPoint(assetType, units, longitude, latitude);
            }
        } else if (viewState == AssetsViewState.DOWNLOAD_ASSETS) {
            WebAssetManager.INSTANCE.fillDownloadedList(assetType, units);
        } else if (viewState == AssetsViewState.MOVE_ASSETS) {
            // The storage list replaces moveItems; units stay empty in this state.
            moveItems = fragment.getStorageController().getStorages();
        } else if (viewState == AssetsViewState.IN_PRIMARY_ASSETS) {
            WebAssetManager.INSTANCE.fillSiblingList(units, primaryUnit);
        } else if (viewState == AssetsViewState.IN_NEAR_DOWNLOADED_PRIMARY_ASSETS) {
            WebAssetManager.INSTANCE.fillSiblingAvailable(units, primaryUnit);
        }
        refreshList();
    }

    void exitSearch() {
        searching = false;
        searchQuery = null;
        reloadItems();
    }

    /**
     * The extra row is cleared for any type but maps and is not turned back on here.
     */
    public void setAssetType(AssetType assetType) {
        this.assetType = assetType;
        if (assetType != AssetType.assetMap && hasExtraRow) {
            hasExtraRow = false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (viewState == AssetsViewState.MOVE_ASSETS)
            return 3;
        // Near-state layout: the units in the first nearAssetsCount rows, then the download row,
        // then the move row.
        if (viewState == AssetsViewState.DOWNLOADED_NEAR_ASSETS) {
            if (position < nearAssetsCount)
                return 0;
            if (position == nearAssetsCount)
                return 1;
            if (position == nearAssetsCount + 1)
                return 2;
        }
        return 0;
    }

    /**
     * Receives download progress and status changes from WebAssetManager while registered.
     */
    private final WebAssetManager.StorageCallback storageCallback =
            new WebAssetManager.StorageCallback() {
                private void updateItem(final String assetKey) {
                    // Keys not in the current list are ignored, so progress for hidden units costs
                    // nothing.
                    final WebAssetUnit assetUnit = unitsById.get(assetKey);
                    if (assetUnit == null) return;
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int start = llm.findFirstVisibleItemPosition();
                    int end = llm.findLastVisibleItemPosition();
                    // Only visible rows are rebound; findViewHolderForAdapterPosition can return
                    // null for rows that are not laid out yet.
                    if (start == -1 || end == -1) return;
                    for (int i = start; i <= end; i++) {
                        ViewHolderWrapper holder = (ViewHolderWrapper) recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder == null)
                            continue;
                        // Checks the kind first so that action and storage rows are never cast to
                        // WebAssetUnit.
                        if (holder.mKind == 0 && ((WebAssetUnit) holder.mHolder.mItem).assetKey.equals(assetKey)) {
                            holder.mHolder.rebind();
                        }
                    }
                }

                @Override
                public void onProgress(String assetKey, long progress, long max) {
                    updateItem(assetKey);
                }

                @Override
                public void onStatusChanged(List<WebAssetManager.StorageCallbackData> updatedKeys) {
                    for (final WebAssetManager.StorageCallbackData key : updatedKeys) {
                        if (key.isLeafNode && key.status == WebAssetUnit.WebAssetState.StateFailed) {
                            break;
                        }
                    }
                    // Outside search the whole list is reloaded, because status changes can move
                    // units between sections. During search only the rows of the changed keys are
                    // rebound, using each entry's primaryId.
                    if (!searching) reloadItems();
                    else
                        for (final WebAssetManager.StorageCallbackData key : updatedKeys) updateItem(key.primaryId);
                }
            };
}
