/*
 * A Retrofit interface that returns RxJava Singles for release data. Most requests come in pairs:
 * one returns parsed Experience objects and the other, named ForPersister, returns the raw
 * ResponseBody unparsed. Paths start with an environment segment and may add an experience, site
 * or bundle id. List requests also send a limit query, and the @Url overloads take the whole
 * target URL instead of a path template.
 */
package net.melvirix.android.jade.provider;

import io.reactivex.Single;

import java.util.List;

import net.melvirix.android.jade.models.Experience;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Api {
    @GET("{environment}")
    Single<List<Experience>> fetchReleases(@Path("environment") String environment, @Query("limit") String limit);

    @GET
    Single<List<Experience>> fetchReleases(@Url String url);

    /**
     * Returning ResponseBody skips conversion. The caller reads the raw bytes and must close the
     * body once it has consumed it.
     */
    @GET("{environment}")
    Single<ResponseBody> fetchReleasesForPersister(@Path("environment") String environment, @Query("limit") String limit);

    @GET
    Single<ResponseBody> fetchReleasesForPersister(@Url String url);

    /**
     * Returns a single Experience rather than a list, from the environment/experience/id path.
     */
    @GET("{environment}/experience/{experienceId}")
    Single<Experience> fetchRelease(@Path("environment") String environment, @Path("experienceId") String experienceId);

    @GET("{environment}/experience/{experienceId}")
    Single<ResponseBody> fetchReleaseForPersister(@Path("environment") String environment, @Path("experienceId") String experienceId);

    /**
     * Same list shape as fetchReleases, limited to one site id, with limit sent as a string query
     * value.
     */
    @GET("{environment}/site/{siteId}")
    Single<List<Experience>> fetchSiteReleases(@Path("environment") String environment, @Path("siteId") String siteId, @Query("limit") String limit);

    @GET("{environment}/site/{siteId}")
    Single<ResponseBody> fetchSiteReleasesForPersister(@Path("environment") String environment, @Path("siteId") String siteId, @Query("limit") String limit);

    /**
     * Same as the site request but scoped by a bundle id under the bundle segment.
     */
    @GET("{environment}/bundle/{bundleId}")
    Single<List<Experience>> fetchBundleReleases(@Path("environment") String environment, @Path("bundleId") String bundleId, @Query("limit") String limit);

    @GET("{environment}/bundle/{bundleId}")
    Single<ResponseBody> fetchBundleReleasesForPersister(@Path("environment") String environment, @Path("bundleId") String bundleId, @Query("limit") String limit);
}
