/*
 * Reads and requests the Android runtime permissions the app depends on: storage, foreground and
 * background location, and on Android 12 and later Bluetooth scan and connect. Every query builds
 * a name-to-granted map, either from live checkSelfPermission calls in currentState or from a
 * request callback's arrays in stateFromGrantResults. stateFromMap then folds that map into a
 * PermissionState using per-version rules, so nothing is cached between calls. The request methods
 * pick a permission array by SDK level and pass the caller's request code to ActivityCompat, and
 * handlePermissionResult later reacts only to code 14 by updating the Bluetooth settings.
 */
package permission.core;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import java.util.HashMap;
import java.util.Map;
import unnamed.PermissionState;

public abstract class PermissionHelper {

  // Все разрешения до версии Android 12
  private final static String[] legacyPermissions = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION
  };

  // Все разрешения, начиная с версии Android 12
  private final static String[] android12Permissions = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT
  };



  private final static String[] legacyLocationPermissions = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
  };

  private final static String[] storageLocationPermissions = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
  };

  private final static String[] locationPermissions = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
  };

  private final static String[] backgroundLocationPermissions = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION
  };

  private final static String[] bluetoothPermissions = new String[]{
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT
  };


  public static boolean isPictureInPictureAllowed(Context context, String packageName) {
    final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    // True only when the picture-in-picture app-op is MODE_ALLOWED for this process's uid; any
    // other mode, such as ignored, errored or default, gives false.
    return (AppOpsManager.MODE_ALLOWED ==
        appOps.checkOp(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), "com.norbetra.antiradar"));
  }


  // Выполнение нужных действий после выдачи разрешений
  public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    // The framework delivers empty arrays when the request dialog is interrupted, and returning
    // here leaves every Bluetooth preference unchanged.
    if (grantResults.length == 0) {
      return;
    }

    // Other request codes are ignored. The state comes only from the permissions in this request,
    // so an entry absent from the arrays counts as denied unless stateFromMap fixes its value by
    // version. Below Android 12 Bluetooth is fixed true, so the granted branch always runs and the
    // reset below can only happen from Android 12 on.
    if (requestCode == 14) {

      PermissionState state = PermissionHelper.stateFromGrantResults(permissions, grantResults);

      // Разрешение предоставлено. Включаем опции по умолчанию
      if (state.isLocationGranted() || state.isBluetoothGranted()) {

        // Code 14 serves the start-up location request and the Bluetooth request: the grant each
        // asked for counts. On denial the two Bluetooth start/stop options turn off and the
        // all-devices option is set to true.
        Setting.setBluetoothPermission(true);
      } else {    // Выключаем все опции по умолчанию

        AppPreferences.setStartOnBluetooth(false);
        AppPreferences.setStopOnBluetooth(false);
        AppPreferences.setBluetoothAllDevices(true);
      }
    }
  }


  private static PermissionState currentState() {
    Context context = NavApplication.get().getApplicationContext();

    Map<String, Boolean> grantResult = new HashMap<>();

    // Below Android 10 the background entry is never put in the map, so stateFromMap finds no key
    // for it. Below Android 6 every permission is recorded as granted without calling
    // Context.checkSelfPermission, which that API level lacks.
    for (String permission : requiredPermissions()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          || !permission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        grantResult.put(permission, Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    return stateFromMap(grantResult);
  }


  public static PermissionState stateFromGrantResults(String[] permissions, int[] results) {
    Map<String, Boolean> grants = new HashMap<>();

    // Walks the two callback arrays in parallel, so results must be at least as long as
    // permissions; a name listed twice keeps its last result.
    for (int i = 0; i < permissions.length; i++)
      grants.put(permissions[i], results[i] == PackageManager.PERMISSION_GRANTED);

    return stateFromMap(grants);
  }


  private static PermissionState stateFromMap(Map<String, Boolean> map) {

    // Each lookup checks containsKey first, because get on an absent key returns null and unboxing
    // that null would throw. Storage counts as granted whenever SystemHelper.isFeatureAvailable()
    // is true, whatever the map holds.
    boolean storageGranted = SystemHelper.isFeatureAvailable() || map.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) && map.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);    // Разрешение на запись во внутреннюю память

    boolean locationGranted, backgroundGranted, bluetoothGranted;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

      // From Android 12 only the fine grant counts: a user who picks approximate location grants
      // coarse alone, and locationGranted comes out false.
      locationGranted = map.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) && map.get(Manifest.permission.ACCESS_FINE_LOCATION);    // Геолокация
      backgroundGranted = map.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && map.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);      // Геолокация на фоне

      // Доступ к списку bluetooth-устройств
      bluetoothGranted = map.containsKey(Manifest.permission.BLUETOOTH_CONNECT) && map.get(Manifest.permission.BLUETOOTH_CONNECT)
          && map.containsKey(Manifest.permission.BLUETOOTH_SCAN) && map.get(Manifest.permission.BLUETOOTH_SCAN);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On Android 10 and 11 any one of the three location grants is enough, and Bluetooth, which
      // needs no runtime grant before Android 12, is reported true.
      locationGranted = map.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) && map.get(Manifest.permission.ACCESS_COARSE_LOCATION)
          || map.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) && map.get(Manifest.permission.ACCESS_FINE_LOCATION)
          || map.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && map.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);    // Геолокация
      backgroundGranted = map.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && map.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);         // Геолокация на фоне
      bluetoothGranted = true;
    } else {
      locationGranted = map.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) && map.get(Manifest.permission.ACCESS_COARSE_LOCATION)
          || map.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) && map.get(Manifest.permission.ACCESS_FINE_LOCATION);    // Геолокация до Android 10
      // Below Android 10 background access comes with the foreground grant, so both it and
      // Bluetooth are fixed true.
      backgroundGranted = true;
      bluetoothGranted = true;
    }

    return new PermissionState(storageGranted, locationGranted, backgroundGranted, bluetoothGranted);
  }



  private static String[] requiredPermissions() {
    // The Android 12 array adds the two Bluetooth permissions to the legacy set.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? android12Permissions : legacyPermissions;
  }


//region методы проверки наличия разрешения

  // Проверка доступа к памяти
  public static boolean hasStorageAccess() {
    // Each check builds a fresh state through currentState and queries every required permission,
    // even though it reads only one flag.
    return currentState().isStorageGranted();
  }

  // Проверить наличие доступа к геолокации
  public static boolean hasLocationAccess() {
    return currentState().isLocationGranted();
  }

  public static boolean hasBackgroundLocationAccess() {
    return currentState().isBackgroundLocationGranted();
  }

  // Геолокация на фоне всегда считается поддерживаемой
  public static boolean supportsBackgroundLocation() {
    return true;
  }

  // Нужно ли показывать пояснение к запросу геолокации
  public static boolean shouldShowPermissionRationale(Activity activity) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android 10 the background permission is included, so a rationale request on any of
      // the three names gives true.
      return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
          || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
          || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    } else {
      return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
          || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }
  }


  // Проверяем есть ли у приложения доступ к блютуз
  public static boolean hasBluetoothAccess() {
    return currentState().isBluetoothGranted();
  }

  // Запрашиваем разрешение на bluetooth
  public static void requestBluetoothPermissions(Activity activity, int requestCode) {
    // Below Android 12 nothing is requested and no result callback arrives for this request code;
    // stateFromMap already reports Bluetooth as granted there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ActivityCompat.requestPermissions(activity, bluetoothPermissions, requestCode);
    }
  }

  // Запрашиваем разрешения на геолокацию
  public static void requestLocationPermissions(Activity activity, int requestCode) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {     // From Android 11 background location is asked for alone, after the foreground grant
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {     // Только на Android 10 (Q) запрашиваем и геолокацию на фоне вместе с основной
      // Android 10 asks for coarse, fine and background in one dialog; below it only coarse and
      // fine exist as runtime location permissions.
      ActivityCompat.requestPermissions(activity, backgroundLocationPermissions, requestCode);
    } else {
      ActivityCompat.requestPermissions(activity, legacyLocationPermissions, requestCode);
    }
  }


  // Storage and location, the permissions the app needs to run
  public static boolean hasRequiredPermissions() {
    // hasStorageAccess and hasLocationAccess each rebuild the state, so this makes two full
    // permission scans.
    return hasStorageAccess() && hasLocationAccess();
  }

  public static void requestRequiredPermissions(Activity activity, int requestCode) {
    requestStorageAndLocationPermissions(activity, requestCode);
  }

  public static void requestStorageAndLocationPermissions(Activity activity, int requestCode) {

    // From Android 10 only the two location permissions are requested and storage is left out of
    // the dialog; below it storage is asked for along with them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ActivityCompat.requestPermissions(activity, locationPermissions, requestCode);
    } else {
      ActivityCompat.requestPermissions(activity, storageLocationPermissions, requestCode);
    }
  }


//endregion
}
