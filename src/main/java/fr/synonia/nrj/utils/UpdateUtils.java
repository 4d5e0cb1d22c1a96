/*
 * Checks a remote update configuration against the app version "7.0.2" and either reports through
 * a registered callback that no update dialog is needed or shows an optional or mandatory update
 * dialog. checkForUpdateThenLoadHome sends the request, first stores any push settings from the
 * response in BaseApplication, then compares versions and hands off to showUpdateDialog.
 * SendPushData later reads those stored push settings to decide whether and where to post device
 * details. registerCallback must be called before the update check, since every path that does not
 * show a dialog calls the callback without a null check. SharedUtils keeps the date until which
 * the optional dialog is suppressed.
 */
package fr.synonia.nrj.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;

import fr.synonia.nrj.BaseApplication;
import fr.synonia.nrj.R;
import fr.synonia.nrj.models.PushConfig;
import fr.synonia.nrj.models.UpdateResponse;
import fr.synonia.nrj.models.callbacks.CustomRetrofitCallBack;
import fr.synonia.nrj.rest.DefaultProxyApiKt;
import fr.synonia.nrj.rest.MTSAPI;
import fr.synonia.nrj.rest.ServiceBuilder;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateUtils {
    /**
     * Receiver of the update result, set by registerCallback; in this class it is only ever called
     * with false, when no dialog is shown or the user picks "later".
     */
    private isUpdateNeededCallback updateCallback;

    /**
     * Returns the current time plus seven calendar days in milliseconds; stored as the date before
     * which the optional update dialog is not shown again.
     */
    private static long getDateInSevenDays() {
        Date theDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(theDate);
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return calendar.getTimeInMillis();
    }

    /**
     * updateType 0 means mandatory and 1 means optional. A mandatory dialog has only the store
     * button and never calls the callback. Any other type returns before a dialog is built.
     */
    private void showUpdateDialog(int updateType, Context context) {
        // The stored date is -1 when never set. Example: an optional dialog shown earlier stored
        // now plus seven days, so an optional check within those days skips the dialog and reports
        // false; type 0 always falls through to the dialog.
        if (SharedUtils.getInstance(context).getUpdateLastDate() != -1 && SharedUtils.getInstance(context).getUpdateLastDate() > getCurrentTimeMillis() && updateType != 0) {
            updateCallback.updateCallbackReturn(false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
            builder.setTitle(context.getString(updateType == 1 ? R.string.optional_update : R.string.mandatory_update));
            final String mandatoryMessage = String.format(context.getString(R.string.mondatory_update_msg), context.getString(R.string.app_name));
            builder.setMessage(1 == updateType ? String.format(context.getString(R.string.optional_update_msg), context.getString(R.string.app_name)) : mandatoryMessage);
            if (updateType != 0) {
                if (updateType != 1) {
                    return;
                }
                // The suppression date is written when the optional dialog is displayed, not when
                // "later" is tapped, so it also applies if the user goes to the store.
                SharedUtils.getInstance(context).setUpdateLastDate(getDateInSevenDays());
                builder.setPositiveButton(context.getString(R.string.optional_update_btn_later_text), (dialogInterface, i) -> updateCallback.updateCallbackReturn(false));
                builder.setCancelable(false);
            }
            // The store button casts the context to Activity, so callers must pass an Activity; it
            // opens the store page and then finishes that activity.
            builder.setNegativeButton(context.getString(1 == updateType ? R.string.optional_update_btn_ok_text : R.string.mondatory_update_btn_ok_text), (dialogInterface, i) -> {
                Activity activity = (Activity) context;
                openStorePage(activity);
                activity.finish();
            });
            AlertDialog dialog = builder.create();
            // Not cancelable, so back or outside touches cannot close it and the user must pick a
            // button.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * True when either fine or coarse location is granted, checked against the Facebook SDK
     * application context.
     */
    private Boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    /**
     * Maps the configured radio id to the slug sent as a path value of the update request; an
     * unknown id gives an empty string.
     */
    private String getRadioSlugById(String id) {
        String slug;
        switch (id) {
            case "1":
                slug = "nrj";
                return slug;
            case "2":
                slug = "cherie";
                return slug;
            case "3":
                slug = "rireetchansons";
                return slug;
            case "4":
                slug = "nostalgie";
                return slug;
            default:
                slug = "";
                return slug;
        }
    }

    /**
     * Maps the same ids as getRadioSlugById to display names; an unknown id gives an empty string.
     */
    public static String getAppradioNameforAtInternetById(String id) {
        String name;
        switch (id) {
            case "1":
                name = "NRJ";
                return name;
            case "2":
                name = "CherieFM";
                return name;
            case "3":
                name = "RireEtChansons";
                return name;
            case "4":
                name = "Nostalgie";
                return name;
            default:
                name = "";
                return name;
        }
    }

    /**
     * Chooses the environment value passed to the update request from the BaseApplication preprod
     * flag.
     */
    public static String getVersionType() {
        if (BaseApplication.Companion.isPreprod()) {
            return "preprod";
        }
        return "prod";
    }

    /**
     * Current time in milliseconds, compared against the stored suppression date.
     */
    private static long getCurrentTimeMillis() {
        Date theDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(theDate);
        return calendar.getTimeInMillis();
    }

    /**
     * Tries the market: scheme first; when no app can handle it, ActivityNotFoundException falls
     * back to the https store page for the same package.
     */
    private static void openStorePage(Activity activity) {
        String appPackage = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

    /**
     * Returns -1, 0 or 1. Leading parts are skipped while they are equal as strings; the first
     * differing part is compared as an integer. Example: "7.1" vs "7.0.2" stops at index 1 and
     * compares 1 to 0, giving 1. "7.01" vs "7.1" compares 1 to 1, giving 0. When one version is a
     * prefix of the other, the longer one is greater: "7.0" vs "7.0.2" gives -1. A differing part
     * that is not a number throws NumberFormatException.
     */
    private static int compareVersions(String firstVersion, String secondVersion) {
        String[] versions1 = firstVersion.split("\\.");
        String[] versions2 = secondVersion.split("\\.");
        int i = 0;
        while (i < versions1.length && i < versions2.length && versions1[i].equals(versions2[i])) {
            i++;
        }
        if (i < versions1.length && i < versions2.length) {
            return Integer.signum(Integer.valueOf(versions1[i]).compareTo(Integer.valueOf(versions2[i])));
        }
        return Integer.signum(versions1.length - versions2.length);
    }

    /**
     * Runs only when the update response enabled push reporting. It gathers device, locale,
     * location and network details, builds a PushConfig and posts its fields to the URL stored
     * from the update response.
     */
    public void SendPushData() {
        if (BaseApplication.Companion.getPushDataSendEnabled()) {
            String country = "";
            String city = "";
            String connection = "unknown";

            String deviceOs = Build.VERSION.RELEASE;
            String brand = Build.MANUFACTURER;
            String model = Build.MODEL;

            Double device_gps_lat = BaseApplication.Companion.getLatitude();
            Double device_gps_lon = BaseApplication.Companion.getLongitude();
            String lang = Locale.getDefault().toString();

            // -1 marks an unknown coordinate and is replaced by 0.0, so the geocoder is then
            // queried at 0,0.
            if (device_gps_lat == -1) {
                device_gps_lat = 0.0;
            }
            if (device_gps_lon == -1) {
                device_gps_lon = 0.0;
            }

            Geocoder geocoder = new Geocoder(BaseApplication.Companion.getContext(), Locale.getDefault());

            try {
                // Reverse geocoding takes the first match only. On IOException the error is
                // printed and country and city stay empty.
                List<Address> addresses = geocoder.getFromLocation(device_gps_lat, device_gps_lon, 1);

                if (addresses.size() > 0) {
                    country = addresses.get(0).getCountryName();
                    city = addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                TelephonyManager manager = (TelephonyManager) BaseApplication.Companion.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                ConnectivityManager service = (ConnectivityManager) BaseApplication.Companion.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                // TYPE_MOBILE is reported as "cellular" and every other type as "wifi". Cellular
                // is then replaced by the network subtype name. Any exception, such as when there
                // is no active network, leaves connection as "unknown".
                String type = service.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE ? "cellular" : "wifi";

                if (type.equals("cellular")) {
                    connection = "" + service.getActiveNetworkInfo().getSubtypeName();
                } else {
                    connection = type;
                }


            } catch (Exception e) {
            }

            // Arguments are positional and follow the trailing field comments. The version is the
            // same literal used in the update check and user agent, and both permission flags are
            // sent as "true" or "false" strings.
            PushConfig pushconfig = new PushConfig(
                    SharedUtils.getInstance(FacebookSdk.getApplicationContext()).getFCMToken(),//device_tokenid
                    FacebookSdk.getApplicationContext().getResources().getString(R.string.nrj_push_id),//app_id
                    "7.0.2",//app_version
                    hasLocationPermission() ? "true" : "false",//device_auth_geoloc
                    NotificationManagerCompat.from(BaseApplication.Companion.getContext()).areNotificationsEnabled() ? "true" : "false",//device_auth_notif
                    brand,//device_brand
                    city,//device_city
                    connection,//device_connection
                    country,//device_country
                    device_gps_lat,//device_gps_lat
                    device_gps_lon,//device_gps_lon
                    lang,//device_lang
                    model,//device_model
                    "android",//device_os_version_name
                    deviceOs,
                    BaseApplication.getLastOpenDate()//last_open

            );

            String url = BaseApplication.Companion.getPushDataUrl();
            // The service is built on the mts_base_url resource, and the stored push URL is passed
            // as the first argument together with every PushConfig field in constructor order.
            DefaultProxyApiKt.responseAPiWithCallback(ServiceBuilder.create(MTSAPI.class)
                    .build(FacebookSdk.getApplicationContext().getString(R.string.mts_base_url))
                    .SendPushData(url,pushconfig.getDevice_tokenid(),
                            pushconfig.getApp_id(),
                            pushconfig.getApp_version(),
                            pushconfig.getDevice_auth_geoloc(),
                            pushconfig.getDevice_auth_notif(),
                            pushconfig.getDevice_brand(),
                            pushconfig.getDevice_city(),
                            pushconfig.getDevice_connection(),
                            pushconfig.getDevice_country(),
                            pushconfig.getDevice_gps_lat(),
                            pushconfig.getDevice_gps_lon(),
                            pushconfig.getDevice_lang(),
                            pushconfig.getDevice_model(),
                            pushconfig.getDevice_os_version_name(),
                            pushconfig.getDevice_os_version_number(),
                            pushconfig.getLast_open()),
                    new CustomRetrofitCallBack<String>() {
                        @Override
                        public void onResponse(@Nullable String response) {
                            // The response is only logged; nothing else depends on it.
                            Log.d("PUSHCFG22", String.valueOf(response));

                        }

                        // Failures are ignored, so a failed post has no effect on the app.
                        @Override
                        public void onFail(@NotNull Object t, String message) {

                        }
                    });
        }
    }

    /**
     * Requests update info with the language path, the radio slug, the environment and the current
     * time in milliseconds. Every completion either calls the callback with false or shows a
     * dialog.
     */
    public void checkForUpdateThenLoadHome(Context context) {
        DefaultProxyApiKt.responseAPiWithCallback(ServiceBuilder.create(MTSAPI.class)
                .build(FacebookSdk.getApplicationContext().getString(R.string.nrj_base_update_url))
                .getUpdateInfo(context.getString(R.string.url_path_lang), getRadioSlugById(context.getString(R.string.mts_radio_id)), getVersionType(), new Date().getTime()),
                new CustomRetrofitCallBack<UpdateResponse>() {

                    @Override
                    public void onResponse(@Nullable UpdateResponse updateResponse) {
                        // Push settings are applied only when a push section exists and its URL is
                        // non-empty; the enabled flag and last open date are updated only in that
                        // case too.
                        if (updateResponse.getPush() != null) {
                            if (!updateResponse.getPush().getUrl_push().isEmpty()) {
                                BaseApplication.Companion.setPushDataUrl(updateResponse.getPush().getUrl_push());
                                BaseApplication.Companion.setPushDataSendEnabled(updateResponse.getPush().is_enable());
                                BaseApplication.Companion.setLastOpenDate(getNow());
                            }
                        }

                        // -1 means no update, 0 mandatory, 1 optional. Example with current
                        // "7.0.2": minimum "7.0.0" and latest "7.1" give optional; minimum "7.1"
                        // gives mandatory, since the minimum is checked first.
                        int updateType = -1;
                        Boolean isUpdateNeeded = false;
                        String latestVersion = updateResponse.getAndroid().getLatest();
                        String minVersion = updateResponse.getAndroid().getMinimum();
                        Boolean enabled = Boolean.valueOf(updateResponse.getAndroid().getEnabled());
                        if (enabled) {
                            // Strips build suffixes so the comparison sees only dotted numbers.
                            String currentVersion = "7.0.2".replace("-debug", "").replace("-preprod", "");
                            if (compareVersions(minVersion, currentVersion) > 0) {
                                updateType = 0;
                                isUpdateNeeded = true;
                            } else if (compareVersions(latestVersion, currentVersion) > 0 && updateType != 0) {
                                updateType = 1;
                                isUpdateNeeded = true;
                            }
                        }

                        // Both "disabled" and "up to date" end here with false.
                        if (!isUpdateNeeded) {
                            updateCallback.updateCallbackReturn(false);
                        } else {
                            showUpdateDialog(updateType, context);
                        }
                    }

                    @Override
                    public void onFail(@NotNull Object t, @NotNull String message) {
                        // A failed request is treated the same as no update needed.
                        updateCallback.updateCallbackReturn(false);
                    }
                });
    }

    /**
     * Local time formatted as year-month-day hours:minutes:seconds on a 24-hour clock; stored as
     * the last open date.
     */
    public String getNow()
    {
        Date todaysDate = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return  df.format(todaysDate);

    }


    /**
     * Replaces any earlier callback; must run before checkForUpdateThenLoadHome.
     */
    public void registerCallback(isUpdateNeededCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    public interface isUpdateNeededCallback {
        void updateCallbackReturn(Boolean isUpdateNeeded);
    }
}
