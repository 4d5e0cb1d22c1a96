/*
 * Declares the Retrofit endpoints the app calls. Each method returns a Call that the service built
 * by ServiceBuilder runs, with Gson turning the response body into the model type. Annotated paths
 * resolve against the base url given to ServiceBuilder.build. Methods taking @Url get their whole
 * address from the caller.
 */
package fr.synonia.nrj.rest;

import java.util.ArrayList;

import fr.synonia.nrj.models.AppInfos;
import fr.synonia.nrj.models.LiveVideos;
import fr.synonia.nrj.models.Playlist;
import fr.synonia.nrj.models.Podcast;
import fr.synonia.nrj.models.UpdateResponse;
import fr.synonia.nrj.models.Video;
import fr.synonia.nrj.models.WazeGroup;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/** The app's API (R.string.mts_base_url), its update server (R.string.nrj_base_update_url), its videos and its podcast feeds. */
public interface MTSAPI {

    /**
     * The int version goes into the path in decimal, so lang "fr", version 3 and radioId "12"
     * request "fr/app_infos/3/12.json" under the base url.
     */
    @GET("{lang}/app_infos/{version}/{radioId}.json")
    Call<AppInfos> getAppInfos(@Path("lang") String lang, @Path("version") int version, @Path("radioId") String radioId);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null version or radio drops
     * that parameter from the url.
     */
    @GET("{lang}/live_video.json")
    Call<LiveVideos> getLiveVideo(@Path("lang") String lang, @Query("version") Integer version, @Query("radio") String radioId);

    /** The playlist of a radio, or of one of its "next" stream slots. */
    @GET("playlist/{radioId}.json")
    Call<Playlist> getPlaylist(@Path("radioId") int radioId, @Query("slot") Integer slot);

    /**
     * An absolute url here overrides the base url, and a relative one resolves against it.
     */
    @GET
    Call<Video> getVideoById(@Url String url);

    /**
     * Addressed like getVideoById: the caller passes the feed's full url.
     */
    @GET
    Call<Podcast> getPodcast(@Url String url);

    /**
     * The body is a JSON array, read straight into a list.
     */
    @GET("waze_groups/{versionType}.json")
    Call<ArrayList<WazeGroup>> getWazeGroups(@Path("versionType") String versionType);

    /**
     * The caller's now value goes into the url as t, so each distinct value gives a distinct
     * request url.
     */
    @GET("update/{lang}/{slug}/{versionType}.json")
    Call<UpdateResponse> getUpdateInfo(@Path("lang") String lang, @Path("slug") String slug, @Path("versionType") String versionType, @Query("t") long now);

    @FormUrlEncoded
    @POST
    Call<String> SendPushData(@Url String url, @Field("device_tokenid") String tokenId, @Field("app_id") String appId,
                              @Field("app_version") String appVersion, @Field("device_auth_geoloc") String authGeoloc,
                              @Field("device_auth_notif") String authNotif, @Field("device_brand") String brand,
                              @Field("device_city") String city, @Field("device_connection") String connection,
                              @Field("device_country") String country, @Field("device_gps_lat") Double lat,
                              @Field("device_gps_lon") Double lon, @Field("device_lang") String lang,
                              @Field("device_model") String model, @Field("device_os_version_name") String osName,
                              @Field("device_os_version_number") String osVersion, @Field("last_open") String lastOpen);
}
