/*
 * Backs a RecyclerView that lets the user browse saved map data in two list levels, first folders
 * and then the objects of one folder, with a third object level that shows no rows. The current
 * UserDataMode picks both the row layout and the row count, and each row reads its data from the
 * folders or objects list. goDeeper, goBack and the row clicks change the mode or the selected
 * folder and object, then call reload, which refills the lists from NavigationEngine. Row actions
 * toggle visibility, delete entries, or open MainActivity on the object's first coordinate. The
 * constructor must run first, since it fills the shared static colour-name arrays.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.RecordTypeHelper;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.sheet.ActionSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PrefFragmentBase;
import unnamed.BindableViewHolder;
import unnamed.ExcessState;
import unnamed.ThemeAttrResolver;

public class PrefUserDataAdapter extends RecyclerView.Adapter
{
	/**
	 * View type codes returned by getItemViewType; inflateItemView and ViewHolderWrapper branch on
	 * the same numbers.
	 */
	private static final int LAYOUT_FOLDER = 0;
	private static final int LAYOUT_OBJECT = 1;

	private Activity activity;
	private PrefFragmentBase fragment;
	/**
	 * Must be set through setMode before the adapter is asked for rows, because getItemCount and
	 * getItemViewType switch on it.
	 */
	private UserDataMode mode;
	private List folders = new ArrayList();
	private List objects = new ArrayList();
	private MapFolder folder;
	private int folderIndex;
	private int objectIndex;
	/**
	 * Object picked by a row click or the details sheet; reload in USER_DATA_MODE_OBJECT replaces
	 * it with the matching freshly loaded instance.
	 */
	private MapObject selectedObject;

	/**
	 * Shared by all instances and overwritten by each constructor call; the static lookups below
	 * index into them and depend on a constructor having run.
	 */
	static String[] trackColorNames;
	static String[] bookmarkColorNames;
	static String[] objectColorNames;

	/**
	 * Any code other than 1 falls back to the folder layout. The view is inflated with no parent,
	 * so it takes no layout parameters from the RecyclerView.
	 */
	private View inflateItemView(ViewGroup parent, int layout)
	{
		if(layout == 0) return LayoutInflater.from(parent.getContext()).inflate(R.layout.itm_map_folder, null);
		if(layout == 1) return LayoutInflater.from(parent.getContext()).inflate(R.layout.itm_map_object, null);

		return LayoutInflater.from(parent.getContext()).inflate(R.layout.itm_map_folder, null);
	}

	public enum UserDataMode
	{
		USER_DATA_MODE_NONE(0),
		USER_DATA_MODE_FOLDERS(1),
		USER_DATA_MODE_FOLDER_OBJECTS(2),
		USER_DATA_MODE_OBJECT(3);

		private final int value;
		UserDataMode(int newValue)
		{
			this.value = newValue;
		}
		public int getValue()
		{
			return value;
		}
	}

	public static String getBookmarkColorName(int idx)
	{
		return bookmarkColorNames[idx];
	}

	/**
	 * Maps a track colour string to the name at the same index in objectColorNames, for example a
	 * match at trackColorNames[2] returns objectColorNames[2]. Returns null when nothing matches;
	 * a null colour throws because equals is called on it.
	 */
	public static String mapTrackColorToName(String color)
	{
		for(int idx = 0; idx < trackColorNames.length; idx++)
		{
			if(color.equals(trackColorNames[idx]))
			{
				return objectColorNames[idx];
			}
		}
		return null;
	}

	/**
	 * Pairs the RecyclerView holder with one of the bindable holders below, picked once from the
	 * view type at creation.
	 */
	class ViewHolderWrapper extends RecyclerView.ViewHolder
	{
		@NonNull private final BindableViewHolder holder;
		private final int viewType;

		ViewHolderWrapper(ViewGroup parent, int viewType)
		{
			super(inflateItemView(parent, viewType));
			this.viewType = viewType;

			switch(viewType)
			{
				case LAYOUT_FOLDER: holder = new MapFolderViewHolder(itemView);
					break;
				case LAYOUT_OBJECT: holder = new MapObjectViewHolder(itemView);
					break;
				default: holder = null;
					break;
			}
		}

		/**
		 * The layout is recomputed from the current mode at bind time rather than taken from the
		 * stored viewType, so the folders or objects list matching the mode is indexed.
		 */
		void bind(int position)
		{
			final int layout = PrefUserDataAdapter.this.getItemViewType(position);
			switch(layout)
			{
				case LAYOUT_FOLDER: holder.bind(getFolders().get(position), position);
					break;

				case LAYOUT_OBJECT: holder.bind(getObjects().get(position), position);
					break;
			}
		}
	}

	public void onBindItem(final ViewHolderWrapper holderWrapper, final int position)
	{
		// Applied on every bind so recycled rows always carry the themed menu background.
		holderWrapper.itemView.setBackgroundColor(ThemeAttrResolver.resolveColor(fragment.getContext(), R.attr.bgMenuItem));

		holderWrapper.bind(position);
	}

	private class MapFolderViewHolder extends BindableViewHolder implements ActionSheet.ActionSheetListener
	{
		private TextView textView;
		private TextView count;
		private ImageView imageView;
		private View details;

		private MapFolderViewHolder(View itemView)
		{
			super(itemView);

			this.textView  = itemView.findViewById(R.id.title);
			this.count = itemView.findViewById(R.id.count);
			this.imageView = itemView.findViewById(R.id.image_folder);
			this.details = itemView.findViewById(R.id.details);

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Stores the clicked folder and its row before goDeeper, because reload in
					// folder-objects mode loads objects by this folder's primary key.
					setFolder((MapFolder)item);
					setFolderIndex(index);
					goDeeper();
				}
			});


			// Скрыть-показать фолдер.
			this.imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Rows with a negative index are skipped; the engine toggles visibility by row
					// index and returns the changed folder, which is persisted before the list is
					// refreshed.
					final int index = MapFolderViewHolder.this.index;
					if (index >= 0)
					{
						final MapFolder folder = NavigationEngine.nativeToggleFolderVisibility(index);

						AppProfile.INSTANCE.saveFolderVisibility(folder);

						reload();
					}
				}
			});


			// Выбор действий с фолдером.
			details.setOnClickListener( (view) ->
			{
				// Delete is the only extra option, so onOtherButtonClick ignores the button index.
				final ArrayList<String> titles = new ArrayList<String>()
				{{
						add(fragment.getString(R.string.global_delete));
					}};

				ActionSheet.createBuilder(fragment.getContext(), ((PrefActivity)activity).getSupportFragmentManager())
						.setCancelButtonTitle(fragment.getString(R.string.global_cancel))
						.setOtherButtonTitles(titles)
						.setCancelableOnTouchOutside(true)
						.setListener(this).show();
			});
		}

		public void bind(MapFolder folder, int position)
		{
			super.bind(folder, position);

			textView.setText(folder.getName());

			// Position -1 draws a centred, label-only row with no icon, count or details button.
			if(position == -1)
			{
				imageView.setImageResource(0);
				UIHelper.hideView(imageView);

				textView.setGravity(17);
				count.setText("");

				UIHelper.hideView(details);
			}
			else
			{
				// The first folder gets no details button, so it cannot be deleted from the sheet;
				// removeItem also refuses it.
				if (position == 0)
				{
					UIHelper.hideView(details);
				}
				else UIHelper.showView(details);
				UIHelper.showView(imageView);

				imageView.setImageResource(R.drawable.ivc_folder);
				// Visible folders use the themed folder colour, hidden ones are tinted gray.
				imageView.setColorFilter(folder.isVisibility() ? ThemeAttrResolver.resolveColor(imageView.getContext(), R.attr.folderColor) : imageView.getContext().getColor(R.color.gray));

				textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

				// The count is blank rather than 0 for empty folders.
				final int objects_count = NavigationEngine.nativeGetFolderObjectsCount(folder.getPrimaryKey());
				if (objects_count > 0) count.setText(String.valueOf(objects_count));
				else count.setText("");
			}
		}

		@Override
		public void bind(Object item, int position)
		{
			bind((MapFolder) item, position);
		}

		// ActionSheet actions.
		@Override
		public void onOtherButtonClick(ActionSheet actionSheet, int index)
		{
			// Passes the row shifted up by one because removeItem subtracts one in folder mode;
			// folder row 3 becomes removeItem(4), which deletes folders.get(3).
			removeItem(this.index + 1);
		}

		@Override
		public void onDismiss(ActionSheet actionSheet, boolean isCancel)
		{ }
	}

	private class MapObjectViewHolder extends BindableViewHolder implements ActionSheet.ActionSheetListener
	{
		private TextView textView;
		private TextView subtitleView;
		private ImageView imageView;
		private ImageView objectType;
		
		private View limitFrame;
		private ImageView limitImage;
		private TextView limit;

		private MapObjectViewHolder(final View itemView)
		{
			super(itemView);

			this.textView      = itemView.findViewById(R.id.title);
			this.subtitleView  = itemView.findViewById(R.id.subtitle);
			this.imageView     = itemView.findViewById(R.id.image);
			this.objectType    = itemView.findViewById(R.id.object_type);

			this.limitFrame    = itemView.findViewById(R.id.limit_frame);
			this.limitImage    = itemView.findViewById(R.id.limit_image);
			// The limit badge background is set once here, since bind only changes its tint and
			// alpha.
			HazardState.HazardSign.setImageBackground(this.limitImage, 2, false, ExcessState.NO_EXCESS);
			this.limit         = itemView.findViewById(R.id.limit_text);

			final View details = itemView.findViewById(R.id.details);


			// Скрыть-показать объект.
			this.imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Toggles by row index, refreshes the list, then saves visibility to the
					// profile, with hazard objects (type 3) stored apart from other map objects.
					MapObject object = NavigationEngine.nativeToggleMapObjectVisibility(MapObjectViewHolder.this.index);

					reload();

					if(object.getType() == 3) AppProfile.INSTANCE.saveHazardObjectVisibility(object);
					else AppProfile.INSTANCE.saveMapObjectVisibility(object);
				}
			});


			// Перейти вглубь.
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onItemClick(MapObjectViewHolder.this);
				}
			});

			// Показать на карте.
			itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					onItemLongClick(MapObjectViewHolder.this);
					// Returning true consumes the long press so it does not also count as a click.
					return true;
				}
			});

			// Подробнее.
			details.setOnClickListener( (view) ->
			{
				// The order of these titles must match the indexes 0, 1 and 2 handled in
				// onOtherButtonClick.
				final ArrayList<String> titles = new ArrayList<String>()
				{{
						add(fragment.getString(R.string.mm_show_on_map));
						add(fragment.getString(R.string.global_details));
						add(fragment.getString(R.string.global_delete));
					}};

				ActionSheet.createBuilder(fragment.getContext(), ((PrefActivity)activity).getSupportFragmentManager())
						.setCancelButtonTitle(fragment.getString(R.string.global_cancel))
						.setOtherButtonTitles(titles)
						.setCancelableOnTouchOutside(true)
						.setListener(this).show();
			});
		}

		static void onItemClick(MapObjectViewHolder holder)
		{
			holder.goDown();
		}

		static void onItemLongClick(MapObjectViewHolder holder)
		{
			holder.showOnMap();
		}

		private void goDown()
		{
			// The object and its index are recorded before goDeeper so reload in object mode can
			// find it again.
			setObject((MapObject) item);
			setObjectIndex(index);
			goDeeper();
		}

		private void showOnMap()
		{
			setObject((MapObject) item);
			setObjectIndex(index);
			// Records the selection as goDown does, then leaves for the map.
			openOnMap((MapObject)item);
		}

		public void bind(MapObject object, int position)
		{
			super.bind(object, position);
			
			// Cleared on each bind because holders are recycled between object types.
			this.imageView.setBackground(null);

			// Type 1 is drawn with a track icon tinted by the object's colour.
			if (object.getType() == 1)
			{
				UIHelper.hideView(objectType);
				UIHelper.hideView(limitFrame);

				if(object.isVisibility())
				{
					String objectColor = object.getColor();
					// Only the first six characters are used, so a colour stored as "FF0000AA" is
					// parsed as "#FF0000".
					if(objectColor.length() > 6) objectColor = objectColor.substring(0, 6);

					this.imageView.setImageResource(R.drawable.ivc_track);
					this.imageView.setColorFilter(Color.parseColor("#" + objectColor));
				}
				else
				{
					this.imageView.setColorFilter(Color.parseColor("#" + "909090"));
					this.imageView.setImageResource(R.drawable.ivc_track);
				}
			}
			else if (object.getType() == 2)
			{
				UIHelper.hideView(limitFrame);

				// The microphone icon appears only when the category names an audio notice and
				// that file exists under the user data path.
				if(object.getCategory() != null && object.getCategory().contains("audio_notice"))
				{
					String audioFileName = SystemHelper.getUserDataPath() + object.getCategory();

					File audioFile = new File(audioFileName);

					if(audioFile.exists()) { UIHelper.showView(objectType); objectType.setImageDrawable(ContextCompat.getDrawable(this.objectType.getContext(), R.drawable.ivc_mic)); }
				 	else UIHelper.hideView(objectType);
				}

				else UIHelper.hideView(objectType);

				if(object.isVisibility())
				{
					// The icon is looked up by name from the record type plus one, so record type
					// 0 uses bookmark_circle_1; when no such drawable exists the image is cleared.
					int resourceCircle = UIHelper.getDrawableId(this.imageView.getContext(), "bookmark_circle_" + (object.getRecordType() + 1));

					this.imageView.setColorFilter(null);
					if(resourceCircle > 0) this.imageView.setImageResource(resourceCircle);
					else this.imageView.setImageResource(0);
				}
				else
				{
					this.imageView.setColorFilter(Color.parseColor("#909090"));
					this.imageView.setImageResource(R.drawable.bookmark_circle);
				}
			}
			
			
			else if (object.getType() == 3)
			{
				UIHelper.hideView(objectType);
				// The limit badge is shown only for a positive limit, and its text is set only
				// then.
				UIHelper.setViewVisible(object.getLimit() > 0, limitFrame);
				
				String drawableName = UIHelper.getRecordSubTypeImageName(object.getRecordSubType());
				UIHelper.setImageFromResources(imageView, drawableName, RecordTypeHelper.getObjectResources(imageView.getContext()));

				if(object.getLimit() > 0) limit.setText(String.valueOf(object.getLimit()));

				// Hidden hazards are shown fully desaturated at half opacity; the else branch
				// restores full colour and alpha because a recycled holder may still carry the
				// dimmed state.
				if(! object.isVisibility())
				{
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0);
					
					ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

					this.imageView.setColorFilter(filter);
					this.imageView.setImageAlpha(128);
					
					limitImage.setColorFilter(filter);
					limitImage.setImageAlpha(128);
					
					limit.setAlpha(0.5f);
				}
				else
				{
					this.imageView.setColorFilter(null);
					this.imageView.setImageAlpha(255);
					
					limitImage.setColorFilter(null);
					limitImage.setImageAlpha(255);
					
					limit.setAlpha(1f);
				}
			}

			textView.setText(object.getName());
			
			// The subtitle joins the address and the formatted time with a comma.
			final String address = object.getAddress() + ", " + UIHelper.formatTime(object.getTime());
			
			subtitleView.setText(address);
		}

		@Override
		public void bind(Object item, int position)
		{
			bind((MapObject) item, position);
		}

		// ActionSheet actions.
		@Override
		public void onOtherButtonClick(ActionSheet actionSheet, int index)
		{
			switch (index)
			{
				// Show on map.
				case 0: { showOnMap(); break; }

				// Go down.
				case 1: { goDown(); break; }

				// Delete.
				case 2: { removeItem(this.index); break; }
			}
		}

		@Override
		public void onDismiss(ActionSheet actionSheet, boolean isCancel)
		{ }
	}

	/**
	 * In folder mode the position is one above the folder index, as passed from the folder holder.
	 * Positions 0 and 1, the first folder, only refresh the list, and a folder that still holds
	 * objects is kept with a toast. Otherwise the folder is removed from the profile by name, from
	 * the local list and from the engine by index, then the list is reloaded.
	 */
	protected void removeItem(int position)
	{
		if (mode == UserDataMode.USER_DATA_MODE_FOLDERS)
		{
			if(position == 1 || position == 0) notifyDataSetChanged();
			else
			{
				if (NavigationEngine.nativeGetFolderObjectsCount(((MapFolder) folders.get(position - 1)).getPrimaryKey()) != 0)
				{
					notifyDataSetChanged();
					Toast.makeText(activity, activity.getString(R.string.folders_cannot_delete_folder_with_objects), Toast.LENGTH_SHORT).show();
					return;
				}

				final MapFolder folder = (MapFolder) folders.get(position - 1);

				AppProfile.INSTANCE.removeFolder(folder.getName());

				folders.remove(position - 1);
				NavigationEngine.nativeRemoveObjectFolder(position - 1);
				notifyItemRemoved(position);
				reload();
			}
		}
		else if (mode == UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS)
		{
			// Object mode deletes the photo and its "Preview"-prefixed copy, removes the object
			// from the profile by type, deletes its audio file, then removes it from the engine by
			// position within the current folder.
			MapObject object = (MapObject) objects.get(position);

			if(object.getPhoto().length() > 0)
			{
				String photoFileName = SystemHelper.getUserDataPath() + object.getPhoto();
				File photoFile = new File(photoFileName);
				if(photoFile.exists()) photoFile.delete();
				photoFileName = SystemHelper.getUserDataPath() + "Preview" + object.getPhoto();
				photoFile = new File(photoFileName);
				if(photoFile.exists()) photoFile.delete();
			}

			if(object.getType() == 3) AppProfile.INSTANCE.removeHazardObject(object);
			else AppProfile.INSTANCE.removeMapObject(object);

			// Must run before reload, which clears the objects list that deleteAudioFile reads by
			// position.
			deleteAudioFile(position);

			NavigationEngine.nativeRemoveMapObject(position, getFolder().getPrimaryKey());
			
			notifyItemRemoved(position);
			
			// The local list is not edited here; reload rebuilds it from the engine after the
			// removal.
			reload();
		}
	}

    /**
     * Static forwarders to the private state and helpers; they read and write the same fields as
     * the instance accessors below.
     */
    static Activity getActivity(PrefUserDataAdapter adapter)
    {
        return adapter.activity;
    }

    static PrefFragmentBase getFragment(PrefUserDataAdapter adapter)
    {
        return adapter.fragment;
    }

    static List getFolders(PrefUserDataAdapter adapter)
    {
        return adapter.folders;
    }

    static List getObjects(PrefUserDataAdapter adapter)
    {
        return adapter.objects;
    }

    static void setFolderIndex(PrefUserDataAdapter adapter, int folderIndex)
    {
        adapter.folderIndex = folderIndex;
    }

    static void setFolder(PrefUserDataAdapter adapter, MapFolder folder)
    {
		adapter.folder = folder;
    }

    static void setObject(PrefUserDataAdapter adapter, MapObject mapObject)
    {
		adapter.selectedObject = mapObject;
    }

    static void setObjectIndex(PrefUserDataAdapter adapter, int objectIndex)
    {
		adapter.objectIndex = objectIndex;
    }

    static View createItemView(PrefUserDataAdapter adapter, ViewGroup parent, int layout)
    {
        return adapter.inflateItemView(parent, layout);
    }

    static void openObjectOnMap(PrefUserDataAdapter adapter, MapObject mapObject)
    {
        adapter.openOnMap(mapObject);
    }

    /**
     * Keeps the fragment and its activity for dialogs and navigation, and loads the three
     * colour-name arrays into the shared static fields.
     */
    public PrefUserDataAdapter(PrefFragmentBase fragment)
    {
		this.fragment = fragment;
		this.activity = fragment.getActivity();

		Resources resources = NavApplication.get().getResources();

		PrefUserDataAdapter.trackColorNames = resources.getStringArray(R.array.map_track_color);

		PrefUserDataAdapter.bookmarkColorNames = resources.getStringArray(R.array.map_bookmark_color_name);

		PrefUserDataAdapter.objectColorNames = resources.getStringArray(R.array.map_object_color_name);
    }

	// Показать объект на карте.
	private void openOnMap(MapObject object)
	{
		// Starts MainActivity without animation, passing the longitude and latitude of the
		// object's first coordinate under the "show_on_map" extra.
		final Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("show_on_map",
				new MainActivity.ShowMapPointTask(object.getCoords()[0].getLon(),
						object.getCoords()[0].getLat(), false));

		activity.startActivity(intent);

		// The current activity is finished unless it is MainActivity itself, so the settings
		// screen does not stay under the map.
		if (!(activity instanceof MainActivity))activity.finish();
	}

	@Override
	public int getItemCount()
	{
		// Object mode and none mode show no rows.
		switch (mode)
		{
			case USER_DATA_MODE_FOLDERS         :  return folders.size();
			case USER_DATA_MODE_FOLDER_OBJECTS  :  return objects.size();
			default                             :  return 0;
		}
	}

	@Override
	public ViewHolderWrapper onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolderWrapper(parent, viewType);
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		onBindItem((ViewHolderWrapper) holder, position);
	}

	@Override
	public int getItemViewType(int position)
	{
		switch (mode)
		{
			case USER_DATA_MODE_FOLDER_OBJECTS  : return LAYOUT_OBJECT;
			default                         : return LAYOUT_FOLDER;
		}
	}

	public void setMode(int value)
	{
		// The value is used as the ordinal, which matches each constant's value here; a value
		// outside 0 to 3 throws.
		mode = UserDataMode.values()[value];
	}

	public void setFolder(MapFolder newFolder)
	{
		this.folder = newFolder;
	}

	public void setFolderIndex(int value)
	{
		this.folderIndex = value;
	}

	public int getFolderIndex()
	{
		return folderIndex;
	}

	public MapFolder getFolder()
	{
		return folder;
	}

	public List getFolders()
	{
		return folders;
	}

	public void setObject(MapObject mapObject)
	{
		this.selectedObject = mapObject;
	}

	public void setObjectIndex(int value)
	{
		this.objectIndex = value;
	}

	public MapObject getObject()
	{
		return selectedObject;
	}

	public List getObjects()
	{
		return objects;
	}

	public UserDataMode getMode()
	{
		return mode;
	}

	public int getObjectIndex()
	{
		return objectIndex;
	}

	/**
	 * Steps from folders to folder objects and from folder objects to object mode; other modes
	 * stay as they are. The mode changes before reload so the new level is loaded.
	 */
	public void goDeeper()
	{
		if(mode == UserDataMode.USER_DATA_MODE_FOLDERS) mode = UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS;
		else if(mode == UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS) mode = UserDataMode.USER_DATA_MODE_OBJECT;

        ((PrefUserDataFragment)fragment).onModeChanged();
		
        reload();
	}

	public boolean goBack()
	{
		// At the top level the option menu is cleared and true is returned with no reload; every
		// other level steps up one, reloads and returns false.
		if(mode == UserDataMode.USER_DATA_MODE_FOLDERS)
		{
			((PrefActivity) activity).setOptionMenu(PrefActivity.OptionMenuType.NONE, null , 0);
			return true;
		}
		else if(mode == UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS)mode = UserDataMode.USER_DATA_MODE_FOLDERS;
		else if(mode == UserDataMode.USER_DATA_MODE_OBJECT) mode = UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS;	

		((PrefUserDataFragment)fragment).onModeChanged();
		
		reload();
		
		return false;
	}

    public void reload()
    {
		// Both lists are cleared first, so a null result from the engine leaves an empty list.
		folders.clear();
		objects.clear();
		
		switch (mode)
        {
            case USER_DATA_MODE_FOLDERS:
            {
                MapFolder[] folders = NavigationEngine.nativeGetFolders();

                if (folders != null) this.folders.addAll(Arrays.asList(folders));

                break;
            }
            case USER_DATA_MODE_FOLDER_OBJECTS:
            {
                // Needs folder set, as done by a folder row click; the engine loads that folder's
                // objects and the next call returns them.
                NavigationEngine.nativeLoadFolderObjects(folder.getPrimaryKey());

                MapObject[] objects = NavigationEngine.nativeGetFolderLoadedObjects();

                if (objects != null) this.objects.addAll(Arrays.asList(objects));

                break;
            }
			case USER_DATA_MODE_OBJECT:
			{
				// Object mode does not reload objects: it reads the last loaded set, finds the
				// folder whose key equals the selected object's folder, and re-finds the selected
				// object by type and primary key. On several matches the last wins; with none,
				// folder, objectIndex and selectedObject keep their values.
				MapFolder[] folders = NavigationEngine.nativeGetFolders();
				MapObject[] objects = NavigationEngine.nativeGetFolderLoadedObjects();

				for(MapFolder findFolder: folders)
				{
					if(this.selectedObject.getFolder() == findFolder.getPrimaryKey()) this.folder = findFolder;
				}

				for(int idx = 0; idx < objects.length; idx++)
				{
					final MapObject object = objects[idx];

					if((this.selectedObject.getType() == object.getType()) && this.selectedObject.getPrimaryKey() == object.getPrimaryKey())
					{
						this.objectIndex = idx;
						this.selectedObject = objects[idx];
					}
				}

				// Returns without notifying, since object mode has no rows to show.
				return;
			}
            default: /* nothing */ break;
        }
		notifyDataSetChanged();
    }

	/**
	 * Reads the object at the given row of the current objects list and deletes its audio notice
	 * file under the user data path when the category names one and the file exists.
	 */
	public void deleteAudioFile(int index)
	{
		MapObject object = (MapObject)objects.get(index);

		if(object != null && object.getCategory() != null)
		{
			if(object.getCategory().contains("audio_notice"))
			{
				String audioFileName = SystemHelper.getUserDataPath() + object.getCategory();

				File audioFile = new File(audioFileName);

				if(audioFile.exists()) audioFile.delete();
			}
		}
	}
}
