/*
 * Declares the list server's player API for Retrofit. Every call hits the same player_api.php path
 * with the username and password as query parameters, and the action value picks which list comes
 * back. Each method is a suspend function that returns the raw Retrofit Response, so the caller
 * checks the HTTP status and body itself. Instances come from
 * StudioTonnyRetrofitClientLiveCode.createService, whose Gson converter turns the JSON arrays into
 * the model lists.
 */
package com.renbelio.ottpro.data.remote

import com.renbelio.ottpro.data.model.XtreamCategory
import com.renbelio.ottpro.data.model.XtreamLiveStream
import com.renbelio.ottpro.data.model.XtreamSeries
import com.renbelio.ottpro.data.model.XtreamVodStream
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** The list server's player_api.php; action picks what it lists. */
interface XtreamServiceTonnySlc {
    /**
     * The caller passes action rather than it being fixed here, so the category kind returned
     * depends entirely on the value sent.
     */
    @GET("player_api.php")
    suspend fun getLiveCategories(@Query("username") username: String, @Query("password") password: String,
                                  @Query("action") action: String): Response<List<XtreamCategory>>

    @GET("player_api.php")
    suspend fun getVodCategories(@Query("username") username: String, @Query("password") password: String,
                                 @Query("action") action: String): Response<List<XtreamCategory>>

    @GET("player_api.php")
    suspend fun getSeriesCategories(@Query("username") username: String, @Query("password") password: String,
                                    @Query("action") action: String): Response<List<XtreamCategory>>

    @GET("player_api.php")
    suspend fun getLiveStreams(@Query("username") username: String, @Query("password") password: String,
                               @Query("action") action: String, @Query("category_id") categoryId: String?): Response<List<XtreamLiveStream>>

    @GET("player_api.php")
    suspend fun getVodStreams(@Query("username") username: String, @Query("password") password: String,
                              @Query("action") action: String, @Query("category_id") categoryId: String?): Response<List<XtreamVodStream>>

    @GET("player_api.php")
    suspend fun getSeries(@Query("username") username: String, @Query("password") password: String,
                          @Query("action") action: String, @Query("category_id") categoryId: String?): Response<List<XtreamSeries>>
}
