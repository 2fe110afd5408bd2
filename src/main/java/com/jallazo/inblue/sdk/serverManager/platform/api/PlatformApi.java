/*
 * Declares the HTTP calls the SDK makes to the platform as a Retrofit interface; Retrofit builds
 * the implementation, and each method sets the verb, the relative path and the fixed headers.
 * Every call returns an RxJava Observable of a Retrofit Response, so HTTP error statuses arrive as
 * a Response whose isSuccessful is false, and only transport or conversion failures reach onError.
 * The model types fit together: TaOperationFromPlatform carries the id and eTag that
 * patchTaOperation takes as its path segment and If-Match header, and PatchTaOperationReturn
 * reports whether another operation is waiting.
 */
package com.jallazo.inblue.sdk.serverManager.platform.api;

import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeDeploymentParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeUpdateParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.PatchTaOperationReturn;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncVal;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationReturnParameters;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PlatformApi {


    /**
     * Posts the registration data built by PlatformRegistrationData.Builder and expects the token
     * and taConsent pair back in ConsentFromSmartphone.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: text/html"
    })
    @POST("v1/apps/provideGtoData")
    Observable<Response<ConsentFromSmartphone>> exchangeRegistrationForConsent(@Body PlatformRegistrationData registrationData);


    @POST("v2/apps/finalizeDeployment")
    @Headers({
            "Content-Type: application/json",
            "Accept: text/html"
    })
    Observable<Response<TaOperationFromPlatform>> finalizeDeployment(@Body FinalizeDeploymentParameters parameters);


    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment in the base URL; the paths without a slash are appended to it.
     */
    @GET("/v1/apps/{appInstallationId}/newConsent")
    @Headers("Authorization: NULL")
    Observable<Response<ConsentFromPlatform>> getNewConsent(@Path("appInstallationId") String appInstallationId);


    @Headers("Authorization: NULL")
    @GET("v1/taOperations/fifo")
    Observable<Response<TaOperationFromPlatform>> getFifoTaOperation(@Query("appInstallationId") String appInstallationId);

    /**
     * The etag argument is sent as If-Match, so the server can reject the update when the
     * operation changed since it was read; pass the eTag from the matching
     * TaOperationFromPlatform.
     */
    @Headers({
            "Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"
    })
    @PATCH("v1/taOperations/{taOperationId}")
    Observable<Response<PatchTaOperationReturn>> patchTaOperation(@Path("taOperationId") String taOperationId, @Body TaOperationReturnParameters parameters, @Header("If-Match") String etag);

    /**
     * As with getNewConsent, the leading slash resolves from the host root, not from the base URL
     * path.
     */
    @Headers({
            "Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"
    })
    @POST("/v1/apps/{appInstallationId}/finalizeUpdate")
    Observable<Response<TaOperationFromPlatform>> finalizeUpdate(@Path("appInstallationId") String appInstallationId, @Body FinalizeUpdateParameters parameters);

    /**
     * The Void type means no body is converted; the caller can only check the status in the
     * Response.
     */
    @Headers({
            "Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"
    })
    @POST("v1/apps/remoteDiag/{appInstallationId}")
    Observable<Response<Void>> sendRemoteDiag(@Path("appInstallationId") String appInstallationId, @Body PlatformDiagData parameters);


    /**
     * Sends the appInstallationId and sync value from PlatformSyncRequestData; a
     * ValidationSyncRequestData can be passed here too, since it extends that class.
     */
    @Headers({
            "Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"
    })
    @POST("v1/ecus/synchronize")
    Observable<Response<PlatformSyncVal>> synchronizeEcus(@Body PlatformSyncRequestData parameters);


}
