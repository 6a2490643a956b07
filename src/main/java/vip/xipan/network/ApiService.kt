/*
 * Declares the app's HTTP calls as a Retrofit interface, where each method builds one request and
 * returns an RxJava Observable that emits the parsed reply. Most replies arrive wrapped in
 * ResponseBean<T>, while the login and token-refresh calls yield LoginBean and the two sns calls
 * yield WeChat beans with no wrapper. Paths are relative, so they resolve against the base URL of
 * the Retrofit instance that creates this interface. For WeChat sign-in, getAccessToken must run
 * first because getWxUserinfo needs the access_token and openid from its reply.
 */
package vip.xipan.network

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

import vip.xipan.bean.AdvertisingBean
import vip.xipan.bean.AptitudeBean
import vip.xipan.bean.CommentBean
import vip.xipan.bean.DrawingsBean
import vip.xipan.bean.ExtractBean
import vip.xipan.bean.ExtractListBean
import vip.xipan.bean.GeneralizeBean
import vip.xipan.bean.HomeItemBean
import vip.xipan.bean.KtvInfoBean
import vip.xipan.bean.LavipeditumBean
import vip.xipan.bean.LoginBean
import vip.xipan.bean.ModuleInfoBean
import vip.xipan.bean.OrderBean
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.RoomInfoBean
import vip.xipan.bean.StoreBean
import vip.xipan.bean.TeaHouseBaseBean
import vip.xipan.bean.UserBean
import vip.xipan.bean.VersionsBean
import vip.xipan.bean.WXTokenBean
import vip.xipan.bean.WXUserBean
import vip.xipan.reqBean.OrderAddReqBean

interface ApiService {

    /**
     * Form-encoded POST: oid goes as a form field in the body, and the reply is LoginBean itself
     * rather than a ResponseBean wrapper.
     */
    @FormUrlEncoded
    @POST("user/app/loginWeChat")
    fun loginWeChat(@Field("oid") oid: String): Observable<LoginBean>

    /**
     * Password login also sends a code field, and all three values go as form fields.
     */
    @FormUrlEncoded
    @POST("user/app/login")
    fun login(@Field("mobile") mobile: String, @Field("password") password: String, @Field("code") code: String): Observable<LoginBean>

    @FormUrlEncoded
    @POST("user/app/loginSms")
    fun smslogin(@Field("mobile") mobile: String, @Field("code") code: String): Observable<LoginBean>

    /**
     * Sends the phone credentials together with oid, headImgUrl and nickName; the last two match
     * fields that WXUserBean carries.
     */
    @FormUrlEncoded
    @POST("user/app/mobileBind")
    fun mobileBind(@Field("mobile") mobile: String, @Field("password") password: String, @Field("code") code: String, @Field("parentId") parentId: String, @Field("oid") oid: String, @Field("headImgUrl") headImgUrl: String, @Field("nickName") nickName: String): Observable<LoginBean>

    @FormUrlEncoded
    @POST("user/app/updatePass")
    fun updatePass(@Field("mobile") mobile: String, @Field("password") password: String, @Field("code") code: String): Observable<ResponseBean<Any>>

    @FormUrlEncoded
    @POST("user/app/register")
    fun register(@Field("mobile") mobile: String, @Field("password") password: String, @Field("code") code: String, @Field("parentId") parentId: String): Observable<ResponseBean<Any>>

    @FormUrlEncoded
    @POST("user/app/sendSmsCode")
    fun sendSmsCode(@Field("mobile") mobile: String): Observable<ResponseBean<Any>>

    /**
     * GET with mobile appended as a query parameter; the Any payload means callers can act only on
     * the ResponseBean envelope.
     */
    @GET("user/app/check")
    fun checkPhone(@Query("mobile") mobile: String): Observable<ResponseBean<Any>>

    @GET("user/app/registerInfo")
    fun registerInfo(@Query("mobile") mobile: String): Observable<ResponseBean<UserBean>>

    @GET("advertising/app/list")
    fun advertising(): Observable<ResponseBean<List<AdvertisingBean>>>

    @GET("home/app/hot")
    fun homeItem(): Observable<ResponseBean<List<HomeItemBean>>>

    /**
     * packType is sent as a string query value, and the reply wraps a single VersionsBean.
     */
    @GET("packConfig/app/versions")
    fun versions(@Query("packType") packType: String): Observable<ResponseBean<VersionsBean>>

    /**
     * The reply is typed LoginBean, the same type the login calls return.
     */
    @GET("user/app/refreshToken")
    fun refreshToken(@Query("refreshToken") refreshToken: String): Observable<LoginBean>


    @FormUrlEncoded
    @POST("user/app/updateInfo")
    fun updateInfo(@Field("id") id: String, @Field("nickname") nickname: String): Observable<ResponseBean<Any>>

    /**
     * Unlike updateInfo, which sends id as a String, this call sends id as an Int form field.
     */
    @FormUrlEncoded
    @POST("user/app/getInfo")
    fun getUserInfo(@Field("id") id: Int): Observable<ResponseBean<UserBean>>

    /**
     * The caller builds the RequestBody, including its content type, and Retrofit sends it as the
     * body without form encoding.
     */
    @POST("img/headPhotoUpload")
    fun headPhotoUpload(@Body bean: RequestBody): Observable<ResponseBean<Any>>

    @GET("with/app/info")
    fun extract(): Observable<ResponseBean<ExtractBean>>

    @FormUrlEncoded
    @POST("user/app/drawings")
    fun drawings(@Field("userId") userId: Int, @Field("userMobile") userMobile: String, @Field("withdrawal") withdrawal: String): Observable<ResponseBean<Any>>

    /**
     * Paged list where userId, currentPage and pageSize all travel in the query string.
     */
    @GET("withdrawDetail/app/list")
    fun withdrawList(@Query("userId") userId: Int, @Query("currentPage") currentPage: Int, @Query("pageSize") pageSize: Int): Observable<ResponseBean<ArrayList<ExtractListBean>>>

    @GET("user/app/client")
    fun clientlist(@Query("mobile") mobile: String, @Query("currentPage") currentPage: Int, @Query("pageSize") pageSize: Int): Observable<ResponseBean<ArrayList<UserBean>>>

    @GET("user/app/popularize")
    fun popularize(@Query("mobile") mobile: String): Observable<ResponseBean<GeneralizeBean>>

    @FormUrlEncoded
    @POST("user/app/bank")
    fun updateBank(@Field("id") id: Int, @Field("bankName") bankName: String, @Field("bankAccount") bankAccount: String, @Field("openingBankName") openingBankName: String, @Field("openingBank") openingBank: String): Observable<ResponseBean<Any>>

    @GET("shop/app/list")
    fun shoppinglist(@Query("currentPage") currentPage: Int, @Query("pageSize") pageSize: Int): Observable<ResponseBean<ArrayList<StoreBean>>>

    /**
     * The fixed Content-Type header marks the body as JSON, and the converter set on the Retrofit
     * instance turns OrderAddReqBean into that body.
     */
    @POST("orders/app/add")
    @Headers("Content-Type: application/json")
    fun addorders(@Body bean: OrderAddReqBean): Observable<ResponseBean<OrderBean>>


    @GET("orders/app/list")
    fun orderslist(@Query("userId") userId: Int, @Query("orderStatus") orderStatus: Int, @Query("currentPage") currentPage: Int, @Query("pageSize") pageSize: Int): Observable<ResponseBean<ArrayList<OrderBean>>>

    @GET("comments/app/list")
    fun commentslist(@Query("commentType") commentType: String, @Query("currentPage") currentPage: Int, @Query("pageSize") pageSize: Int): Observable<ResponseBean<List<CommentBean>>>

    /**
     * Like headPhotoUpload, this takes a caller-built RequestBody instead of typed fields.
     */
    @POST("comments/app/add")
    fun addcomments(@Body bean: RequestBody): Observable<ResponseBean<Any>>

    @FormUrlEncoded
    @POST("orders/app/cancel")
    fun cancelOrders(@Field("id") id: Int): Observable<ResponseBean<Any>>

    @GET("home/app/main")
    fun moduleInfo(@Query("id") id: Int): Observable<ResponseBean<ModuleInfoBean>>

    @GET("lavipeditum/app/list")
    fun lavipeditumlist(): Observable<ResponseBean<List<LavipeditumBean>>>

    @GET("ktv/app/list")
    fun ktvlist(): Observable<ResponseBean<MutableList<KtvInfoBean>>>

    @GET("hotelRoom/app/list")
    fun roomlist(): Observable<ResponseBean<MutableList<RoomInfoBean>>>

    /**
     * The reply is one TeaHouseBaseBean, not a list as in ktvlist and roomlist.
     */
    @GET("teahouse/app/list")
    fun teahouselist(): Observable<ResponseBean<TeaHouseBaseBean>>

    @GET("user/app/drawingsDescribe")
    fun drawingsDescribe(): Observable<ResponseBean<ArrayList<DrawingsBean>>>

    @GET("home/app/credPic")
    fun credPic(@Query("id") id: Int): Observable<ResponseBean<List<AptitudeBean>>>


    /**
     * The reply is WXTokenBean with no wrapper, and grant_type is supplied by the caller rather
     * than fixed here.
     */
    @GET("sns/oauth2/access_token")
    fun getAccessToken(@Query("appid") appid: String, @Query("secret") secret: String, @Query("code") code: String, @Query("grant_type") grant_type: String): Observable<WXTokenBean>

    /**
     * Takes the access_token and openid from getAccessToken's WXTokenBean and emits WXUserBean
     * directly.
     */
    @GET("sns/userinfo")
    fun getWxUserinfo(@Query("access_token") access_token: String, @Query("openid") openid: String): Observable<WXUserBean>
}
