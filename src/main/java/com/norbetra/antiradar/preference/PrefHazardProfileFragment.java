/*
 * Builds a settings screen that edits one driving-profile type's alert settings for a single
 * hazard category, feature or feature sequence, chosen by the fragment arguments. onCreate reads
 * the mode, profile type and item id, then asks the native engine two things: whether the item is
 * on for this road type and whether its profile is enabled. updatePreferenceSet uses those answers
 * to attach or detach a status switch and a set of alert preferences, all built in code inside the
 * alerts category. Each change listener re-reads the current DrivenProfile from the native engine,
 * changes one field and writes it back through saveProfile, which updates both the native engine
 * and AppProfile.
 */
package com.norbetra.antiradar.preference;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.HazardCategory;
import com.norbetra.antiradar.core.HazardFeature;
import com.norbetra.antiradar.core.HazardFeatureSeq;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;

public class PrefHazardProfileFragment extends PrefBaseFragment implements BackPressListener {

	/**
	 * onCreate picks a constant with values()[int], which is the declaration position, so the
	 * order here must keep matching the ints in value (0 to 4) and the ints callers pass.
	 */
	public enum HazardProfileListMode {
		HAZARD_PROFILE_NONE(0),
		HAZARD_PROFILE_CAMERA(1),
		HAZARD_PROFILE_NO_CAMERA(2),
		HAZARD_PROFILE_FEATURE(3),
		HAZARD_PROFILE_FEATURE_SEQ(4);

		private final int value;

		HazardProfileListMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Decides which of the three id fields below is meaningful; onCreate reads only the id for the
	 * active mode, so the other two keep their default of 0.
	 */
	HazardProfileListMode listMode;
	/**
	 * Passed unchanged to every native call; in isCityOrHighwayEnabled 0 selects the city flag and
	 * 1 the highway flag, and any other value gives false.
	 */
	private int profileType;
	private int hazardCategory;
	private int hazardFeature;
	private int hazardFeatureSeq;

	@Override
	protected int getPreferencesXml() {
		return R.xml.pref_hazard_profile;
	}

	@Override
	public Fragment getCallbackFragment() {
		return this;
	}

	/**
	 * Camera mode is a subset of category mode and only adds the backshot switch on top of the
	 * category behaviour.
	 */
	private boolean isCameraMode() {
		return listMode == HazardProfileListMode.HAZARD_PROFILE_CAMERA;
	}

	/**
	 * CAMERA and NO_CAMERA both edit a hazard category through the same native calls.
	 */
	private boolean isCategoryMode() {
		return listMode == HazardProfileListMode.HAZARD_PROFILE_CAMERA || listMode == HazardProfileListMode.HAZARD_PROFILE_NO_CAMERA;
	}

	private boolean isFeatureMode() {
		return listMode == HazardProfileListMode.HAZARD_PROFILE_FEATURE;
	}

	private boolean isFeatureSeqMode() {
		return listMode == HazardProfileListMode.HAZARD_PROFILE_FEATURE_SEQ;
	}

	/**
	 * Gates the warn-time list in both addAllPreferences and removeAllPreferences. In feature and
	 * feature-sequence mode hazardCategory stays 0, so this returns false there as well.
	 */
	private boolean shouldShowWarnTime() {
		// Not available for some categories
		return hazardCategory != 0 && hazardCategory != 1 && hazardCategory != 2 && hazardCategory != 4 && hazardCategory != 5 && hazardCategory != 25
			&& hazardCategory != 10 && hazardCategory != 11 && hazardCategory != 12;
	}

	/**
	 * Reports whether this profile type's profile for the item is enabled, as distinct from
	 * isCityOrHighwayEnabled, which reads the item's own road-type flag. updatePreferenceSet needs
	 * both to choose what to show. In NONE mode it returns false.
	 */
	boolean isProfileEnabled() {
		if (isCategoryMode()) {
			return RadarDetectorEngine.nativeIsHazardCategoryProfileEnabled(profileType, hazardCategory);
		} else if (isFeatureMode()) {
			return RadarDetectorEngine.nativeIsHazardFeatureProfileEnabled(profileType, hazardFeature);
		} else if (isFeatureSeqMode()) {
			return RadarDetectorEngine.nativeIsHazardFeatureSeqProfileEnabled(profileType, hazardFeatureSeq);
		}
		return false;
	}

	/**
	 * Fetches the item from the native engine on each call and reads its city or highway flag. The
	 * result sets the enable switch and decides whether anything below it is shown.
	 */
	boolean isCityOrHighwayEnabled() {
		if (isCategoryMode()) {
			if (profileType == 0) {
				return getHazardCategory().isEnabledCity();
			} else if (profileType == 1) {
				return getHazardCategory().isEnabledHighway();
			}
		} else if (isFeatureMode()) {
			if (profileType == 0) {
				return getHazardFeature().isEnabledCity();
			} else if (profileType == 1) {
				return getHazardFeature().isEnabledHighway();
			}
		} else if (isFeatureSeqMode()) {
			if (profileType == 0) {
				return getHazardFeatureSeq().isEnabledCity();
			} else if (profileType == 1) {
				return getHazardFeatureSeq().isEnabledHighway();
			}
		}
		return false;
	}

	/**
	 * Writes to the native engine first, converting with getInnerDrivenProfile, and then mirrors
	 * the same profile into AppProfile. Only the matching one of the three item arguments is
	 * non-null. Every alert listener ends with this call after changing one field. In NONE mode it
	 * does nothing.
	 */
	private void saveProfile(DrivenProfile profile) {
		if (isCategoryMode()) {
			RadarDetectorEngine.nativeSetHazardCategoryProfile(profileType, hazardCategory, DrivenProfile.getInnerDrivenProfile(profile));
			AppProfile.INSTANCE.updateHazardProfile(getHazardCategory(), null, null, profileType, profile);
		} else if (isFeatureMode()) {
			RadarDetectorEngine.nativeSetHazardFeatureProfile(profileType, hazardFeature, DrivenProfile.getInnerDrivenProfile(profile));
			AppProfile.INSTANCE.updateHazardProfile(null, getHazardFeature(), null, profileType, profile);
		} else if (isFeatureSeqMode()) {
			RadarDetectorEngine.nativeSetHazardFeatureSeqProfile(profileType, hazardFeatureSeq, DrivenProfile.getInnerDrivenProfile(profile));
			AppProfile.INSTANCE.updateHazardProfile(null, null, getHazardFeatureSeq(), profileType, profile);
		}
	}

	/**
	 * Asks the native engine on each call. Listeners call it again at change time instead of
	 * reusing the profile captured when their preference was built, so each edit starts from the
	 * latest saved state. It returns null only in NONE mode.
	 */
	DrivenProfile getCurrentProfile() {
		if (isCategoryMode()) {
			return RadarDetectorEngine.nativeGetHazardCategoryProfile(profileType, hazardCategory);
		} else if (isFeatureMode()) {
			return RadarDetectorEngine.nativeGetHazardFeatureProfile(profileType, hazardFeature);
		} else if (isFeatureSeqMode()) {
			return RadarDetectorEngine.nativeGetHazardFeatureSeqProfile(profileType, hazardFeatureSeq);
		}
		return null;
	}

	/**
	 * Looks up the category object by the stored id; the two getters below do the same for
	 * features and feature sequences.
	 */
	HazardCategory getHazardCategory() {
		return RadarDetectorEngine.nativeGetHazardCategory(hazardCategory);
	}

	HazardFeature getHazardFeature() {
		return RadarDetectorEngine.nativeGetHazardFeature(hazardFeature);
	}

	HazardFeatureSeq getHazardFeatureSeq() {
		return RadarDetectorEngine.nativeGetHazardFeatureSeq(hazardFeatureSeq);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		boolean isActivity = context instanceof Activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle.getInt returns 0 for a missing key, so a missing mode argument selects
		// HAZARD_PROFILE_NONE.
		Bundle bundle = getArguments();
		int modeFlag = bundle.getInt("hazardProfileMode");
		listMode = HazardProfileListMode.values()[modeFlag];
		profileType = bundle.getInt("hazardProfileType");

		// The id must be stored before the two queries below, because both use it to address the
		// native engine.
		if (isCategoryMode()) {
			hazardCategory = bundle.getInt("hazardProfileCategory");
		} else if (isFeatureMode()) {
			hazardFeature = bundle.getInt("hazardProfileFeature");
		} else if (isFeatureSeqMode()) {
			hazardFeatureSeq = bundle.getInt("hazardProfileFeatureSeq");
		}

		boolean isCityOrHighwayEnabled = isCityOrHighwayEnabled();
		boolean isEnabled = isProfileEnabled();

		// an enable switch to enable or disable the hazard for this profile type
		setupEnabledToggle(isCityOrHighwayEnabled);

		updatePreferenceSet(isCityOrHighwayEnabled, isEnabled);
	}

	/**
	 * Handles three cases. If the item is off for this road type, the status switch and all alerts
	 * are removed and isEnabled is ignored. If the item is on but its profile is disabled, the
	 * status switch is shown unchecked and the alerts are removed. If both are true, the status
	 * switch is checked and the alerts are added. The enable switch listener calls this again
	 * after each toggle.
	 */
	private void updatePreferenceSet(boolean isCityOrHighwayEnabled, boolean isEnabled) {
		if (isCityOrHighwayEnabled) {
			addStatusPreference(isEnabled);

			if (isEnabled) {
				addAllPreferences();
			} else {
				removeAllPreferences();
			}
		} else {
			removeStatusPreference();
			removeAllPreferences();
		}
	}

	/**
	 * Wires the enable switch declared in the preference XML; if the XML has no such key, nothing
	 * is wired. The listener flips the native state rather than applying newValue, so the switch
	 * must start from the value isCityOrHighwayEnabled reported.
	 */
	private void setupEnabledToggle(boolean isCityOrHighwayEnabled) {
		TwoStatePreference enableView = (TwoStatePreference) findPreference(getString(R.string.pref_key_profile_enable_switch));
		if (enableView == null) {
			return;
		}

		enableView.setChecked(isCityOrHighwayEnabled);
		enableView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (isCategoryMode()) {
					// For these category ids, and for every feature and feature sequence, the
					// device must pass isSupportedOnDevice. Otherwise a dialog is shown and false
					// is returned, which leaves the switch as it was and toggles nothing.
					if ((hazardCategory == 15 || hazardCategory == 2 || hazardCategory == 8) && !AppPreferences.isSupportedOnDevice()) {
						UIHelper.showItemsDialog(getActivity(), purchasePromptListener);
						return false;
					}

					// Toggles in the native engine, then pushes the profile read back from it into
					// AppProfile so both stores match.
					RadarDetectorEngine.nativeToggleHazardCategory(profileType, hazardCategory);
					AppProfile.INSTANCE.updateHazardProfile(getHazardCategory(), null, null, profileType, getCurrentProfile());
					// The alert_message_red_light_warning dialog appears only when one of these
					// two categories is switched on, not when it is switched off.
					if ((hazardCategory == 3 || hazardCategory == 10)
						&& (Boolean) newValue) {
						UIHelper.showResourceMessageDialog(getActivity(), R.string.alert_message_red_light_warning, "");
					}
				} else if (isFeatureMode()) {
					if (!AppPreferences.isSupportedOnDevice()) {
						UIHelper.showItemsDialog(getActivity(), purchasePromptListener);
						return false;
					}

					RadarDetectorEngine.nativeToggleHazardFeature(profileType, hazardFeature);
					AppProfile.INSTANCE.updateHazardProfile(null, getHazardFeature(), null, profileType, getCurrentProfile());
				} else if (isFeatureSeqMode()) {
					if (!AppPreferences.isSupportedOnDevice()) {
						UIHelper.showItemsDialog(getActivity(), purchasePromptListener);
						return false;
					}

					RadarDetectorEngine.nativeToggleHazardFeatureSeq(profileType, hazardFeatureSeq);
					AppProfile.INSTANCE.updateHazardProfile(null, null, getHazardFeatureSeq(), profileType, getCurrentProfile());
				}
				// Re-reads both flags after the toggle, so the status switch and the alert list
				// follow the new state at once.
				updatePreferenceSet(isCityOrHighwayEnabled(), isProfileEnabled());
				return true;
			}
		});
	}

	/**
	 * Dialog item 0 opens the purchase screen, and any other item only closes the dialog. The
	 * field is set at construction, before the enable switch listener can use it.
	 */
	DialogInterface.OnClickListener purchasePromptListener =
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (id == 0) {
					getSettingsActivity().showFragment(PrefIABFragment.class, getString(R.string.menu_settings_purchase_title), null);
				}
			}
		};

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Status options
	private void addStatusPreference(boolean isEnabled) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(category.getContext());

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_status));
		pref.setTitle(R.string.status);
		pref.setOrder(1);
		pref.setIconSpaceReserved(false);
		pref.setChecked(isEnabled);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				toggleStatus();
				return true;
			}
		});
	}

	private void removeStatusPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_status));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Swaps status 0 and 1; any other value is saved unchanged. Alerts are shown only when the
	 * saved status is 1. For example, a profile with status 2 stays at 2, is saved, and
	 * removeAllPreferences runs.
	 */
	void toggleStatus() {
		DrivenProfile profile = getCurrentProfile();
		if (profile.getStatus() == 0) {
			profile.setStatus(1);
		} else if (profile.getStatus() == 1) {
			profile.setStatus(0);
		}
		saveProfile(profile);

		if (profile.getStatus() == 1) {
			addAllPreferences();
		} else {
			removeAllPreferences();
		}
	}

	// Alert and warning options
	void addAllPreferences() {
		DrivenProfile profile = getCurrentProfile();

		addCaptureDistancePreference(profile);
		addSoundPreference(profile);
		addVibroPreference(profile);
		addBeeperPreference(profile);
		addVoicePreference(profile);
		addWarnSpeedLimitPreference(profile);
		addWarnSpeedExcessPreference(profile);
		addSoundOffPreference(profile);
		if (profile.isVoice()) {
			addVoiceDetails(profile);
		}
		addLocalNotificationsPreference(profile);
		if (isCameraMode()) {
			addBackshotPreference(profile);
		}
		if (shouldShowWarnTime()) {
			addWarnTimePreference(profile);
		}
	}

	/**
	 * Applies the same conditions as addAllPreferences: voice details are removed only when the
	 * current profile has voice on, and backshot and warn time only under the same mode tests.
	 */
	void removeAllPreferences() {
		DrivenProfile profile = getCurrentProfile();

		removeCaptureDistancePreference();
		removeSoundPreference();
		removeVibroPreference();
		removeBeeperPreference();
		removeVoicePreference();
		removeSoundOffPreference();
		removeWarnSpeedLimitPreference();
		removeWarnSpeedExcessPreference();
		if (profile.isVoice()) {
			removeVoiceDetails();
		}
		removeLocalNotificationsPreference();
		if (isCameraMode()) {
			removeBackshotPreference();
		}
		if (shouldShowWarnTime()) {
			removeWarnTimePreference();
		}

	}

	/**
	 * Shown only as part of the voice details. Its listener flips the stored value instead of
	 * reading newValue.
	 */
	private void addShortVoicePreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(category.getContext());

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_speak_short));
		pref.setTitle(R.string.speak_short);
		pref.setOrder(7);
		pref.setIconSpaceReserved(false);
		pref.setChecked(profile.isShortVoice());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DrivenProfile profile = getCurrentProfile();
				profile.setShortVoice(!profile.isShortVoice());
				saveProfile(profile);

				return true;
			}
		});
	}

	private void removeShortVoicePreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_speak_short));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * The second voice detail switch, at order 8, built the same way as the short-voice switch.
	 */
	private void addRadarDistanceVoicePreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(category.getContext());

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_speak_distance));
		pref.setTitle(R.string.speak_police_detector_distance);
		pref.setOrder(8);
		pref.setIconSpaceReserved(false);
		pref.setChecked(profile.isRadarDistanceVoice());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DrivenProfile profile = getCurrentProfile();
				profile.setRadarDistanceVoice(!profile.isRadarDistanceVoice());
				saveProfile(profile);

				return true;
			}
		});
	}

	private void removeRadarDistanceVoicePreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_speak_distance));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Toggling voice also adds or removes the two detail switches (orders 7 and 8) at once, based
	 * on the voice value just saved.
	 */
	private void addVoicePreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(category.getContext());

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_speak));
		pref.setTitle(R.string.speak);
		pref.setOrder(6);
		pref.setIconSpaceReserved(false);
		pref.setChecked(profile.isVoice());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DrivenProfile profile = getCurrentProfile();
				profile.setVoice(!profile.isVoice());
				saveProfile(profile);

				if (profile.isVoice()) {
					addVoiceDetails(profile);
				} else {
					removeVoiceDetails();
				}
				return true;
			}
		});
	}

	void removeVoiceDetails() {
		removeShortVoicePreference();
		removeRadarDistanceVoicePreference();
	}

	private void removeVoicePreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_speak));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	void addVoiceDetails(DrivenProfile profile) {
		addShortVoicePreference(profile);
		addRadarDistanceVoicePreference(profile);
	}

	/**
	 * The stored distance is a double and is shown as a float string, so 500 becomes "500.0".
	 * ListPreference.getEntry finds a label only when that string equals one of the
	 * distance_to_camera_unit values. A distance of 0 shows the default label instead.
	 */
	private void addCaptureDistancePreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = new ListPreference(category.getContext());
		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_capture_distance));
		pref.setTitle(R.string.distance_to_camera_title);
		pref.setEntries(R.array.distance_to_camera_value);
		pref.setEntryValues(R.array.distance_to_camera_unit);
		pref.setOrder(2);
		pref.setIconSpaceReserved(false);

		float value = (float) profile.getCaptureDistance();
		pref.setValue(String.valueOf(value));

		if (value == 0) {
			pref.setSummary(getString(R.string.default_));
		} else {
			pref.setSummary(pref.getEntry());
		}

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String sval = (String) newValue;
				final double dval = Double.parseDouble(sval);

				DrivenProfile profile = getCurrentProfile();
				profile.setCaptureDistance(dval);
				saveProfile(profile);

				// The summary is set in a posted Runnable because ListPreference stores newValue
				// only after this listener returns true; read right away, getEntry would still
				// give the old label. The same pattern appears in the list listeners below.
				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (dval == 0) {
							pref.setSummary(getString(R.string.default_));
						} else {
							pref.setSummary(pref.getEntry());
						}
					}
				});

				return true;
			}
		});
	}

	private void removeCaptureDistancePreference() {
		PreferenceCategory cat = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_capture_distance));
		if (pref != null) {
			setPreferenceAttached(cat, pref, false);
		}
	}

	/**
	 * The value -128 stands for "beeper off". It is shown when isBeeper is false, and when chosen
	 * it clears the beeper flag without changing the stored beep id.
	 */
	private void addBeeperPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = new ListPreference(category.getContext());
		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_beeper));
		pref.setTitle(R.string.beeper);
		pref.setEntries(R.array.beep);
		pref.setEntryValues(R.array.beep_values);
		pref.setOrder(5);
		pref.setIconSpaceReserved(false);

		if (profile.isBeeper()) {
			int value = profile.getBeepId();
			pref.setValue(String.valueOf(value));

			// Beep ids 0 and -127 show their plain label; every other id gets the speed unit
			// appended, for example through UIHelper.appendSpeedUnit. The posted summary below
			// applies the same rule, string by string.
			if (value == 0 || value == -127) {
				pref.setSummary(pref.getEntry());
			} else {
				pref.setSummary(UIHelper.appendSpeedUnit(getContext(), pref.getEntry()));
			}
		} else {
			pref.setValue(String.valueOf(-128));
			pref.setSummary(pref.getEntry());
		}

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String val = (String) newValue;
				int beepId = Integer.valueOf(val);

				if (beepId == -128) {
					DrivenProfile profile = getCurrentProfile();
					profile.setBeeper(false);
					saveProfile(profile);
				} else {
					DrivenProfile profile = getCurrentProfile();
					profile.setBeeper(true);
					profile.setBeepId(beepId);
					saveProfile(profile);
				}

				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (val.equals("-128") || val.equals("0") || val.equals("-127")) {
							pref.setSummary(pref.getEntry());
						} else {
							pref.setSummary(UIHelper.appendSpeedUnit(getContext(),
								pref.getEntry()));
						}
					}
				});

				return true;
			}
		});
	}

	private void removeBeeperPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_beeper));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	private void addVibroPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(category.getContext());

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_vibro));
		pref.setTitle(R.string.vibro);
		pref.setOrder(4);
		pref.setIconSpaceReserved(false);
		pref.setChecked(profile.isVibro());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DrivenProfile profile = getCurrentProfile();
				profile.setVibro(!profile.isVibro());
				saveProfile(profile);

				return true;
			}
		});
	}

	private void removeVibroPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_vibro));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * The value -1 stands for "sound off". A stored id outside 0 to 38 is shown as 0; for example,
	 * 45 selects entry value "0".
	 */
	private void addSoundPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = new ListPreference(category.getContext());
		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_sound));
		pref.setTitle(R.string.sound);
		pref.setEntries(R.array.sound_entries);
		pref.setEntryValues(R.array.sound_entry_values);
		pref.setIconSpaceReserved(false);
		pref.setOrder(3);
		pref.setIconSpaceReserved(false);

		if (profile.isSound()) {
			int soundId = profile.getSoundId();
			if (soundId < 0 || soundId > 38) {
				soundId = 0;
			}
			pref.setValue(String.valueOf(soundId));
			pref.setSummary(pref.getEntry());
		} else {
			pref.setValue(String.valueOf(-1));
			pref.setSummary(pref.getEntry());
		}

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String val = (String) newValue;
				DrivenProfile profile = getCurrentProfile();

				int soundId = Integer.valueOf(val);
				if (soundId == -1) {
					profile.setSound(false);
				} else {
					// Choosing a sound also plays it at once through AudioEngine as a preview.
					profile.setSound(true);
					profile.setSoundId(soundId);
					AudioEngine.INSTANCE.playSound(soundId);
				}
				saveProfile(profile);

				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						pref.setSummary(pref.getEntry());
					}
				});

				return true;
			}
		});
	}

	private void removeSoundPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_sound));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Unlike the other builders, this one reuses a preference already registered under the
	 * sound-off key and creates a new one only when none is found.
	 */
	private void addSoundOffPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref;
		if ((ListPreference) findPreference(getString(R.string.pref_key_sound_off)) == null) {
			pref = new ListPreference(category.getContext());
		} else {
			pref = (ListPreference) findPreference(getString(R.string.pref_key_sound_off));
		}

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_sound_off));
		pref.setTitle(R.string.sound_off);
		pref.setEntries(R.array.sound_off_human_values);
		pref.setEntryValues(R.array.sound_off_values);
		pref.setOrder(9);
		pref.setIconSpaceReserved(false);

		int value = profile.getSoundOffId();

		pref.setValue(String.valueOf(value));
		pref.setSummary(pref.getEntry());

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int soundOffId = Integer.valueOf((String) newValue);
				DrivenProfile profile = getCurrentProfile();
				profile.setSoundOffId(soundOffId);
				// For example, choosing 5 plays sound 2, while choosing 0, 1 or 2 plays nothing.
				if (soundOffId >= 3) {
					// values from 3 on map to a sound id offset by 3
					AudioEngine.INSTANCE.playSound(soundOffId - 3);
				}
				saveProfile(profile);

				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						pref.setSummary(pref.getEntry());
					}
				});

				return true;
			}
		});
	}

	private void removeSoundOffPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_sound_off));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Added last, at order 14, and only when shouldShowWarnTime allows it. The int warn time is
	 * written back with Integer.valueOf on the chosen entry value.
	 */
	private void addWarnTimePreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = new ListPreference(category.getContext());
		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_warn_time));
		pref.setTitle(R.string.warn_time);
		pref.setEntries(R.array.time_sec_entries);
		pref.setEntryValues(R.array.time_sec_entry_values);
		pref.setIconSpaceReserved(false);
		pref.setOrder(14);
		pref.setIconSpaceReserved(false);
		pref.setValue(String.valueOf(profile.getWarnTime()));
		pref.setSummary(pref.getEntry());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String sval = (String) newValue;

				DrivenProfile profile = getCurrentProfile();
				profile.setWarnTime(Integer.valueOf(sval));
				saveProfile(profile);

				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						pref.setSummary(pref.getEntry());
					}
				});

				return true;
			}
		});
	}

	private void removeWarnTimePreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_warn_time));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * A speed limit of 0 shows its plain label, and any other value gets the speed unit appended.
	 * The initial summary and the posted summary use the same test so they agree.
	 */
	private void addWarnSpeedLimitPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = new ListPreference(category.getContext());
		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_warn_speed_limit));
		pref.setTitle(R.string.warn_speed_limit);
		pref.setEntries(R.array.speed_limit_entries);
		pref.setEntryValues(R.array.speed_limit_entry_values);
		pref.setOrder(10);
		pref.setIconSpaceReserved(false);

		int value = profile.getWarnSpeedLimit();
		pref.setValue(String.valueOf(value));
		if (value != 0) {
			pref.setSummary(UIHelper.appendSpeedUnit(getContext(), pref.getEntry()));
		} else {
			pref.setSummary(pref.getEntry());
		}
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String val = (String) newValue;

				DrivenProfile profile = getCurrentProfile();
				profile.setWarnSpeedLimit(Integer.parseInt(val));
				saveProfile(profile);

				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (val.equals("0")) {
							pref.setSummary(pref.getEntry());
						} else {
							pref.setSummary(UIHelper.appendSpeedUnit(getContext(),
								pref.getEntry()));
						}
					}
				});
				return true;
			}
		});
	}

	private void removeWarnSpeedLimitPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_warn_speed_limit));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Built the same way as the speed-limit list, at order 11, storing the parsed int through
	 * setWarnSpeedExcess.
	 */
	private void addWarnSpeedExcessPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = new ListPreference(category.getContext());
		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_warn_speed_excess));
		pref.setTitle(R.string.warn_speed_excess);
		pref.setEntries(R.array.speed_excess_entries);
		pref.setEntryValues(R.array.speed_excess_entry_values);
		pref.setOrder(11);
		pref.setIconSpaceReserved(false);

		int value = profile.getWarnSpeedExcess();
		pref.setValue(String.valueOf(value));
		if (value != 0) {
			pref.setSummary(UIHelper.appendSpeedUnit(getContext(), pref.getEntry()));
		} else {
			pref.setSummary(pref.getEntry());
		}
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String val = (String) newValue;

				DrivenProfile profile = getCurrentProfile();
				profile.setWarnSpeedExcess(Integer.parseInt(val));
				saveProfile(profile);

				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (val.equals("0")) {
							pref.setSummary(pref.getEntry());
						} else {
							pref.setSummary(UIHelper.appendSpeedUnit(getContext(),
								pref.getEntry()));
						}
					}
				});

				return true;
			}
		});
	}

	private void removeWarnSpeedExcessPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_warn_speed_excess));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Added only in camera mode.
	 */
	private void addBackshotPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(category.getContext());

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_backshot_only));
		pref.setTitle(R.string.backshot_title);
		pref.setOrder(13);
		pref.setIconSpaceReserved(false);

		// If the profile type's general hazard profile has backshot-only on, the switch is shown
		// checked and disabled, so the per-item value cannot be changed here. Otherwise it shows
		// the item's own value.
		if (RadarDetectorEngine.nativeGetHazardProfile(profileType).isBackshotOnly()) {
			pref.setChecked(true);
			pref.setEnabled(false);
		} else {
			pref.setChecked(profile.isBackshotOnly());
		}
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DrivenProfile profile = getCurrentProfile();
				profile.setBackshotOnly(!profile.isBackshotOnly());
				saveProfile(profile);

				return true;
			}
		});
	}

	private void removeBackshotPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_backshot_only));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Switches local notifications for this item.
	 */
	private void addLocalNotificationsPreference(DrivenProfile profile) {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		SwitchPreferenceCompat pref = new SwitchPreferenceCompat(category.getContext());

		setPreferenceAttached(category, pref, true);
		pref.setKey(getString(R.string.pref_key_local_notifications));
		pref.setTitle(R.string.local_notifications_title);
		pref.setOrder(12);
		pref.setIconSpaceReserved(false);
		pref.setChecked(profile.isLocalNotifications());

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DrivenProfile profile = getCurrentProfile();
				// The permission-ask flag is set only when notifications go from off to on, which
				// is why the check runs before the flip.
				if (!profile.isLocalNotifications()) {
					Setting.setOverlapWindowsPermissionAsk(true);
				}
				profile.setLocalNotifications(!profile.isLocalNotifications());
				saveProfile(profile);
				return true;
			}
		});
	}

	private void removeLocalNotificationsPreference() {
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_alerts));
		TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_local_notifications));

		if (pref != null) {
			setPreferenceAttached(category, pref, false);
		}
	}

	/**
	 * Every add and remove goes through here. It does nothing when the alerts category is missing,
	 * and any exception from addPreference or removePreference is caught and ignored, leaving the
	 * hierarchy as it was.
	 */
	private void setPreferenceAttached(PreferenceCategory group, Preference pref, boolean attach) {
		if (group == null) {
			return;
		}

		try {
			if (attach) {
				group.addPreference(pref);
			} else {
				group.removePreference(pref);
			}
		} catch (Exception ex) {
		}
	}
}
