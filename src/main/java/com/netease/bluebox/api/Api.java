/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, so Retrofit generates the
 * implementation at runtime. Each method maps one request (verb, path, query, path and body
 * parameters) to a typed response. Every method except the streaming file download returns an
 * RxJava Observable, so the request is sent only when something subscribes, and the decoded body
 * or the error arrives through that stream. The download returns a Call that the caller executes
 * or enqueues itself. The interface holds no state: the base URL, the converters and any
 * interceptors come from the Retrofit instance that creates the proxy.
 */
package com.netease.bluebox.api;

import com.netease.bluebox.data.CreditRecord;
import com.netease.bluebox.data.ExploreSelfDefineLayout;
import com.netease.bluebox.data.GAMessage;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.GamePack;
import com.netease.bluebox.data.OnlineConfig;
import com.netease.bluebox.data.Order;
import com.netease.bluebox.data.Product;
import com.netease.bluebox.data.RecommendRecord;
import com.netease.bluebox.data.SearchResult;
import com.netease.bluebox.data.UnknowData;
import com.netease.bluebox.data.UrsLog;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.team.bean.ResponseCheckTeamName;
import com.netease.bluebox.team.bean.ResponseCreateTeam;
import com.netease.bluebox.team.bean.ResponseModifyTeam;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.http.Body;
import com.netease.bluebox.data.ImageFile;
import com.netease.ypw.android.business.data.dto.RequestReportInfo;
import com.netease.ypw.android.business.data.dto.ResponseList;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.HTTP;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Streaming;
import retrofit.http.Url;

import rx.Observable;

import unnamed.CommentResponse;
import unnamed.EmptyResponse;
import unnamed.NoticeItem;
import unnamed.EventQuestion;
import unnamed.ActivityInfo;
import unnamed.PurchaseResponse;
import unnamed.ServerInfo;
import unnamed.PlayerStats;
import unnamed.BattleStats;
import unnamed.PromotionInfo;
import unnamed.EmptyJsonBody;
import unnamed.EmptyJsonObject;
import unnamed.SplashAd;
import unnamed.SuggestResult;
import unnamed.TaskStatusInfo;
import unnamed.UploadLogRequest;
import unnamed.UploadConfig;
import unnamed.FeedEvent;
import unnamed.ProductDetailResponse;
import unnamed.EmptyJsonEntity;
import unnamed.ReplyComment;
import unnamed.FeedPayload;
import unnamed.ThreadItem;
import unnamed.FeedItem;
import unnamed.ForumInfo;
import unnamed.ForumMember;
import unnamed.MemberRights;
import unnamed.PayResult;
import unnamed.PayState;
import unnamed.PaidInfo;
import unnamed.GameMessageList;
import unnamed.AppListRequest;
import unnamed.SimpleRequest;
import unnamed.LoginRequest;
import unnamed.SimpleResponse;
import unnamed.StatusRequest;
import unnamed.TaskStatus;
import unnamed.EmptyPayload;
import unnamed.ConfigRequest;
import unnamed.PayRequest;
import unnamed.UidRequest;
import unnamed.PasswordRequest;
import unnamed.ConfigResponse;
import unnamed.PasswordChangeRequest;
import unnamed.ProfileRequest;
import unnamed.AppListPayload;
import unnamed.ProfileResponse;
import unnamed.TokenResponse;

/**
 * Every path here starts with "/", so Retrofit resolves it against the host root of the base URL
 * and drops any path the base URL carries. The /pay and /log endpoints therefore share the host of
 * the /api/v2 ones unless a separate Retrofit instance builds this interface.
 */
public interface Api {

    /**
     * Account registration returns the same RequestHeaderToken type as postDevices. Both take the
     * generic Request body, so what identifies a registration rather than a device post is the
     * path alone.
     */
    @POST("/api/v2/registeration")
    Observable<RequestHeaderToken> register(@Body Request request);

    @POST("/api/v2/bind")
    Observable<TokenResponse> bindAccount(@Body SimpleRequest request);

    @POST("/api/v2/binding")
    Observable<TokenResponse> bindAccountNew(@Body LoginRequest request);

    /**
     * login and bindAccountNew share the LoginRequest body and TokenResponse result and differ
     * only by path. Swapping the two calls would compile and still send a well-formed request.
     */
    @POST("/api/v2/login")
    Observable<TokenResponse> login(@Body LoginRequest loginRequest);

    /**
     * Logout is a POST carrying a UidRequest body and still yields a TokenResponse, decoded the
     * same way as login.
     */
    @POST("/api/v2/logout")
    Observable<TokenResponse> logout(@Body UidRequest uidRequest);

    @GET("/api/v2/app_confs")
    Observable<ListResponse<OnlineConfig>> getAppConfigs();

    /**
     * Hits the same endpoint as getDocumentsByPosition. Both send position as a String query, and
     * passing null omits it from the URL.
     */
    @GET("/api/v2/introductions")
    Observable<ListResponse<NoticeItem>> getInntroductions(@Query("position") String position);

    @POST("/api/v2/devices")
    Observable<RequestHeaderToken> postDevices(@Body Request request);

    /**
     * The response is decoded into the generic Response type, so callers must read whatever fields
     * it exposes to learn the check's outcome.
     */
    @GET("/api/v2/client-check")
    Observable<Response> clientCheck();

    @GET("/api/v2/users/mine")
    Observable<User> getMyUserInfo();

    /**
     * Same endpoint as getMyUserInfo, plus a request header named notHandleTokenErr whose boolean
     * Retrofit writes as "true" or "false". The two methods differ only in this header, so any
     * different handling of token errors rests on whatever reads it.
     */
    @GET("/api/v2/users/mine")
    Observable<User> checkToken(@Header("notHandleTokenErr") boolean notHandleTokenErr);

    /**
     * The int id is written into the path as its decimal text. For example, id 42 requests
     * /api/v2/users/42.
     */
    @GET("/api/v2/users/{id}")
    Observable<User> getUserInfo(@Path("id") int id);

    /**
     * PATCH sends the whole serialized User as the body. Which fields the server updates depends
     * on what the serializer writes, including how it treats null fields.
     */
    @PATCH("/api/v2/users/mine")
    Observable<User> updateUserInfoRx(@Body User user);

    @GET("/api/v2/events")
    Observable<ListResponse<EventQuestion>> getEvents(@Query("type") String type);

    @POST("/api/v2/events/choice")
    Observable<ActivityInfo> submitEventChoice(@Body Request request);

    /**
     * client_id is a String query, so null drops it from the URL instead of sending an empty
     * value.
     */
    @GET("/api/v2/startpage/latest")
    Observable<SplashAd> getStartPage(@Query("client_id") String client_id);

    /**
     * Typical offset paging: limit and offset are primitive ints and always sent. Page n of size
     * 20 uses offset 20*n, so the third page is limit=20&offset=40.
     */
    @GET("/api/v2/promotions")
    Observable<ListResponse<PromotionInfo>> getPromotions(@Query("limit") int limit, @Query("offset") int offset, @Query("position") String position);

    /**
     * The new, pay, hot, beta and reservation game lists share this parameter set: limit and
     * offset first, then the String device fields manufacture, model and mode. Null strings are
     * left out of the query.
     */
    @GET("/api/v2/games/new")
    Observable<ListResponse<Game>> getLatestGames(@Query("limit") int limit, @Query("offset") int offset, @Query("manufacture") String manufacture, @Query("model") String model, @Query("mode") String mode);

    @GET("/api/v2/games/pay")
    Observable<ListResponse<Game>> getPayGames(@Query("limit") int limit, @Query("offset") int offset, @Query("manufacture") String manufacture, @Query("model") String model, @Query("mode") String mode);

    /**
     * The ids string fills one path segment at the same depth as the fixed segments new, pay, hot,
     * guess, beta, reservation and filters. A caller passing one of those words would reach a
     * different endpoint, and whatever format ids uses must be one the server parses from a single
     * segment.
     */
    @GET("/api/v2/games/{ids}")
    Observable<ListResponse<Game>> getGamesByIds(@Path("ids") String ids,
                                                 @Query("limit") int limit,
                                                 @Query("offset") int offset,
                                                 @Query("manufacture") String manufacture,
                                                 @Query("model") String model,
                                                 @Query("mode") String mode);


    /**
     * limit and offset are primitives and always sent, while every boxed filter (Integer sizes,
     * Boolean flags, String tag/sort/mode/model/manufacture) is omitted when null. For example,
     * getGames(20, 0, null, null, true, null, null, null, null, null, null, "hot", null, null,
     * null) sends limit=20&offset=0&no_vpn=true&sort=hot. Many adjacent parameters share a type,
     * so reordering arguments compiles silently.
     */
    @GET("/api/v2/games")
    Observable<ListResponse<Game>> getGames(@Query("limit") int limit,
                                            @Query("offset") int offset,
                                            @Query("size_lt") Integer sizeLt,
                                            @Query("size_gt") Integer sizeGt,
                                            @Query("no_vpn") Boolean noVpn,
                                            @Query("no_need_net") Boolean noNeedNet,
                                            @Query("no_google_account") Boolean noGoogleAccount,
                                            @Query("no_google_frame") Boolean noGoogleFrame,
                                            @Query("is_chinese") Boolean isChinese,
                                            @Query("controller") Boolean controller,
                                            @Query("tag") String tag,
                                            @Query("sort") String sort,
                                            @Query("mode") String mode,
                                            @Query("model") String model,
                                            @Query("manufacture") String manufacture);

    /**
     * Same filter set as getGames but without tag, so the positions of sort, mode, model and
     * manufacture shift by one compared with that method.
     */
    @GET("/api/v2/games/mytags")
    Observable<ListResponse<Game>> getMyTagsGames(@Query("limit") int limit,
                                                  @Query("offset") int offset,
                                                  @Query("size_lt") Integer sizeLt,
                                                  @Query("size_gt") Integer sizeGt,
                                                  @Query("no_vpn") Boolean noVpn,
                                                  @Query("no_need_net") Boolean noNeedNet,
                                                  @Query("no_google_account") Boolean noGoogleAccount,
                                                  @Query("no_google_frame") Boolean noGoogleFrame,
                                                  @Query("is_chinese") Boolean isChinese,
                                                  @Query("controller") Boolean controller,
                                                  @Query("sort") String sort,
                                                  @Query("mode") String mode,
                                                  @Query("model") String model,
                                                  @Query("manufacture") String manufacture);

    /**
     * offset comes before limit here, unlike the game-list methods where limit comes first. Both
     * are Integer, so swapped arguments compile and simply request the wrong page.
     */
    @GET("/api/v2/games/{gid}/comments")
    Observable<ListResponse<CommentInfo>> getGameComments(@Path("gid") int gid, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Same endpoint as getGameComments, but the request header "Cache-Control: public, no-cache"
     * tells any HTTP cache to revalidate with the server before reusing a stored response. Use
     * this variant when fresh comments are needed right after a change.
     */
    @Headers("Cache-Control: public, no-cache")
    @GET("/api/v2/games/{gid}/comments")
    Observable<ListResponse<CommentInfo>> getGameCommentsWithNoCache(@Path("gid") int gid, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Fetches one comment by its own id, not by game id, so it pairs with the /comments/{id} like,
     * reply, report and delete calls.
     */
    @GET("/api/v2/comments/{id}")
    Observable<CommentInfo> getGameCommentsExt(@Path("id") int id);

    /**
     * The comment content goes in the body exactly as EmptyJsonEntity serializes. The same body
     * type is used by submitTopicComment, which posts to a collection instead of a game.
     */
    @POST("/api/v2/games/{gid}/comments")
    Observable<CommentInfo> submitGameComment(@Path("gid") int gid, @Body EmptyJsonEntity model);

    /**
     * The feedback body is an EmptyPayload, and the reply is only the generic Response.
     */
    @POST("/api/v2/games/{id}/feedbacks")
    Observable<Response> submitGameFeedback(@Path("id") int id, @Body EmptyPayload payload);

    @GET("/api/v2/games/hot")
    Observable<ListResponse<Game>> getHotGames(@Query("limit") int limit, @Query("offset") int offset, @Query("manufacture") String manufacture, @Query("model") String model, @Query("mode") String mode);

    /**
     * Unlike the other game lists, this one also sends refresh as a primitive int, placed between
     * offset and the device strings. The value is always present in the query.
     */
    @GET("/api/v2/games/guess")
    Observable<ListResponse<Game>> getGuessGames(@Query("limit") int limit, @Query("offset") int offset, @Query("refresh") int refresh, @Query("manufacture") String manufacture, @Query("model") String model, @Query("mode") String mode);

    /**
     * Both paging values are Integer, so null omits them and the server's defaults apply.
     */
    @GET("/api/v2/recommends")
    Observable<ListResponse<Game>> getRecommendGames(@Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("/api/v2/recommends/game/{id}")
    Observable<ListResponse<Game>> getRecommendGamesWithId(@Path("id") int id);

    @GET("/api/v2/tools")
    Observable<ListResponse<Game>> getAppTools(@Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * The element type is Object, so each tag arrives as whatever the converter builds for an
     * untyped value, and callers must inspect or cast it. getFilters, getBadgeRules and the
     * collection lists behave the same way.
     */
    @GET("/api/v2/tags")
    Observable<ListResponse<Object>> getTags();

    @GET("/api/v2/games/{gid}/hot_comments")
    Observable<ListResponse<CommentInfo>> getHotComments(@Path("gid") int gid);

    @GET("/api/v2/games/{gid}/rec_comments")
    Observable<ListResponse<CommentInfo>> getRecommendComments(@Path("gid") int gid);

    /**
     * Parameter order here is limit, offset, reverse, all primitive ints, so reverse is always
     * sent. Passing offset where limit belongs compiles and silently changes the page.
     */
    @GET("/api/v2/comments/{id}/replies")
    Observable<ListResponse<CommentInfo>> getReplyComments(@Path("id") int id,
                                                           @Query("limit") int limit,
                                                           @Query("offset") int offset,
                                                           @Query("reverse") int reverse);

    @POST("/api/v2/comments/{id}/replies")
    Observable<CommentInfo> postReplyComment(@Path("id") int id, @Body ReplyComment replyComment);

    /**
     * Like and unlike share this path and differ only by verb (POST here, DELETE below). No body
     * is sent because the path alone names the comment.
     */
    @POST("/api/v2/comments/{id}/likes")
    Observable<CommentInfo> addLikeGameComment(@Path("id") int id);

    @DELETE("/api/v2/comments/{id}/likes")
    Observable<CommentInfo> deleteLikeGameComment(@Path("id") int id);

    /**
     * Deletes the comment itself, while deleteLikeGameComment hits the /likes sub-path of the same
     * id. A wrong path here removes the comment instead of the like.
     */
    @DELETE("/api/v2/comments/{id}")
    Observable<CommentInfo> deleteGameCommentRx(@Path("id") int id);

    /**
     * The report is a bodiless POST on the comment's path. For reports with details, submitReport
     * and report post to /api/v2/reports.
     */
    @POST("/api/v2/comments/{id}/reports")
    Observable<CommentInfo> reportGameComment(@Path("id") int id);

    @GET("/api/v2/games/filters")
    Observable<ListResponse<Object>> getFilters();

    @GET("/api/v2/users/{uid}/comments")
    Observable<ListResponse<CommentInfo>> getUserComments(@Path("uid") int userId, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Reads and writes of the user's rating for one game share this path. The GET returns Object,
     * so the caller handles the untyped result.
     */
    @GET("/api/v2/users/mine/game_ratings/{gid}")
    Observable<Object> acquireGameRating(@Path("gid") int gid);

    @POST("/api/v2/users/mine/game_ratings/{gid}")
    Observable<Object> addGameRating(@Path("gid") int gid, @Body EmptyResponse rating);

    @GET("/api/v2/users/mine/game_ratings")
    Observable<ListResponse<Object>> getGameRatingsAll(@Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * submitReport and report post to the same path with different body types (EmptyJsonObject and
     * RequestReportInfo). The server sees only whichever JSON each body serializes to.
     */
    @POST("/api/v2/reports")
    Observable<Response> submitReport(@Body EmptyJsonObject model);

    @POST("/api/v2/reports")
    Observable<Response> report(@Body RequestReportInfo info);

    /**
     * Returns ResponseList rather than ListResponse, so callers unwrap it differently from most
     * lists here. gameId is a primitive and always sent.
     */
    @GET("/api/v2/users/{uid}/main_roles")
    Observable<ResponseList<BindRoleInfo>> getBindedMainGameRole(@Path("uid") int uid, @Query("game_id") int gameId);

    /**
     * stype is an Integer here but a String in getSuggest. The same query name thus takes
     * differently typed arguments depending on the method.
     */
    @GET("/api/v2/search")
    Observable<SearchResult> search(@Query("query") String query, @Query("stype") Integer stype, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Sends the url as a query value, which Retrofit URL-encodes. The reply type is Object.
     */
    @GET("/api/v2/search/match")
    Observable<Object> scan(@Query("url") String url);

    /**
     * The declared result is String, so the Retrofit instance needs a converter able to turn this
     * body into a String. A converter that only maps JSON objects to beans would fail on it.
     */
    @GET("/api/v2/hot_config")
    Observable<String> getFeatureConfig(@Query("key") String key);

    /**
     * The no-argument overload omits stype entirely. Calling the other overload with null produces
     * the same request.
     */
    @GET("/api/v2/search/hot_query")
    Observable<ListResponse<String>> getHotlist();

    @GET("/api/v2/search/hot_query")
    Observable<ListResponse<String>> getHotlist(@Query("stype") Integer stype);

    /**
     * The id fills the same /games/{x} position that getGamesByIds fills with a string, but here
     * the result is a single Game rather than a list.
     */
    @GET("/api/v2/games/{id}")
    Observable<Game> acquireGameDetail(@Path("id") int id, @Query("model") String model, @Query("manufacture") String manufacture);

    @GET("/api/v2/games/{id}/similar_games")
    Observable<ListResponse<Game>> acquireRelatedGames(@Path("id") int id);

    /**
     * Game threads are decoded as UnknowData, so callers must know that type's layout to read
     * them.
     */
    @GET("/api/v2/games/{gid}/threads")
    Observable<ListResponse<UnknowData>> acquireGamePosts(@Path("gid") int gameId, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("/api/v2/games/{id}/collections")
    Observable<ListResponse<Object>> acquireRelatedTopics(@Path("id") int gameId);

    /**
     * Parameter order is mode, offset, limit, which differs from the other game lists. Both paging
     * values are Integer and nullable.
     */
    @GET("/api/v2/games/{id}/same_developer")
    Observable<ListResponse<Game>> acquireSameDevGames(@Path("id") int gameId, @Query("mode") String mode, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Adding uses POST and removing uses DELETE on the same path, each carrying a Request body
     * that identifies the game.
     */
    @POST("/api/v2/users/mine/downloads")
    Observable<Response> addMyDownload(@Body Request request);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/downloads", hasBody = true)
    Observable<Response> deleteMyDownload(@Body Request request);

    @GET("/api/v2/orders")
    Observable<ListResponse<Order>> getOrders(@Query("limit") int limit, @Query("offset") int offset);

    @POST("/api/v2/orders")
    Observable<Response> submitOrder(@Body Order order);

    /**
     * Sends the client's version_code as an int query, and the reply is untyped Object.
     */
    @GET("/api/v2/patch")
    Observable<Object> getHotfix(@Query("version_code") int version_code);

    @GET("/api/v2/users/mine/proxy_transfers")
    Observable<Object> getProxyTransfer();

    @POST("/api/v2/users/mine/proxy_transfers")
    Observable<Object> addProxyTransfer();

    @GET("/api/v2/users/top_commentators")
    Observable<ListResponse<User>> getTopCommentators(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/hot_commentators")
    Observable<ListResponse<User>> getHotCommentators(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/badge_rules")
    Observable<ListResponse<Object>> getBadgeRules();

    /**
     * Another user's follows by uid. getMyFollows reads the current user's follows through
     * /users/mine instead.
     */
    @GET("/api/v2/users/{uid}/follows")
    Observable<ListResponse<User>> getFollows(@Path("uid") int uid, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * Follow and block each pair a POST and a body-carrying DELETE on one path. The verb alone
     * decides whether the relation is added or removed.
     */
    @POST("/api/v2/users/mine/follows")
    Observable<Response> addFollow(@Body Request model);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/follows", hasBody = true)
    Observable<Response> removeFollow(@Body Request model);

    @POST("/api/v2/users/mine/blocks")
    Observable<Response> addBlock(@Body Request model);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/blocks", hasBody = true)
    Observable<Response> removeBlock(@Body Request model);

    @GET("/api/v2/users/{uid}/fans")
    Observable<ListResponse<User>> getFans(@Path("uid") int uid, @Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/mine/fans")
    Observable<ListResponse<User>> getMyFans(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/mine/follows")
    Observable<ListResponse<User>> getMyFollows(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/mine/friends")
    Observable<ListResponse<User>> getMyFriends(@Query("limit") int limit, @Query("offset") int offset);

    /**
     * Unlike most lists, this has no paging parameters. stype is optional and dropped when null.
     */
    @GET("/api/v2/users/mine/at_list")
    Observable<ListResponse<User>> getMyAtList(@Query("stype") Integer stype);

    /**
     * stype is a String here, unlike search and getHotlist where it is an Integer. A null keyword
     * omits the query parameter.
     */
    @GET("/api/v2/search/suggest")
    Observable<SuggestResult> getSuggest(@Query("query") String keyword, @Query("stype") String stype);

    /**
     * Looks up a market entry by package_name and returns only the generic Response.
     */
    @GET("/api/v2/search/market")
    Observable<Response> marketSearch(@Query("package_name") String packageName);

    /**
     * The device strings come in the order manufacture then model, the reverse of the order used
     * in most game lists.
     */
    @GET("/api/v2/packs/{id}")
    Observable<GamePack> getPack(@Path("id") int id, @Query("manufacture") String manufacture, @Query("model") String model);

    @GET("/api/v2/products/{id}")
    Observable<Product> getProductDetail(@Path("id") int id);

    /**
     * getProductList and acquireGameProductList declare the same request, so either produces
     * identical HTTP traffic. A null gid omits the game filter.
     */
    @GET("/api/v2/products")
    Observable<ListResponse<Product>> getProductList(@Query("gid") Integer gameId, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("/api/v2/products")
    Observable<ListResponse<Product>> acquireGameProductList(@Query("gid") Integer gameId, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * remain is an Integer, so null drops it. The same optional flag appears on getMyDownloads.
     */
    @GET("/api/v2/users/mine/games")
    Observable<ListResponse<Game>> getMyGames(@Query("limit") int limit, @Query("offset") int offset, @Query("remain") Integer remain);

    @GET("/api/v2/users/mine/downloads")
    Observable<ListResponse<Game>> getMyDownloads(@Query("limit") int limit, @Query("offset") int offset, @Query("remain") Integer remain);

    @GET("/api/v2/users/{uid}/downloads")
    Observable<ListResponse<Game>> getUserDownloads(@Path("uid") int uid, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * The request header "Cache-Control: no-cache" makes any cache revalidate, so a favorite added
     * a moment earlier is not hidden by a cached list.
     */
    @GET("/api/v2/users/mine/favorites")
    @Headers("Cache-Control: no-cache")
    Observable<ListResponse<Game>> getMyFavoriteGames(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/{id}/favorites")
    Observable<ListResponse<Game>> getFavoriteGames(@Path("id") int userId, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * Favoriting follows the same POST/DELETE-with-body pairing as follows and downloads, using
     * the generic Request body.
     */
    @POST("/api/v2/users/mine/favorites")
    Observable<Response> submitFavoriteGame(@Body Request request);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/favorites", hasBody = true)
    Observable<Response> deleteFavoriteGames(@Body Request request);

    @GET("/api/v2/users/mine/activities")
    Observable<ListResponse<FeedEvent>> getMyActivities(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/maintenance/latest")
    Observable<Response> getMaintenanceInfo();

    /**
     * Sends the client's int version code and its package name, and the result is decoded as the
     * generic Response.
     */
    @GET("/api/v2/releases/latest")
    Observable<Response> getLatestReleaseWithPackage(@Query("version") int versionCode, @Query("pn") String packageName);

    @GET
    @Streaming
    Call<ResponseBody> downloadFileWithDynamicUrlAsync(@Url String fileUrl);

    /**
     * Reservations use the same add/remove pairing on one path, plus a GET on that path for the
     * list.
     */
    @POST("/api/v2/users/mine/reservations")
    Observable<Response> addMyReservationGames(@Body Request request);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/reservations", hasBody = true)
    Observable<Response> deleteMyReservationGames(@Body Request request);

    @GET("/api/v2/users/mine/reservations")
    Observable<ListResponse<Game>> getMyReservationGames(@Query("limit") int limit, @Query("offset") int offset);

    /**
     * Reports task progress with a PATCH and receives the updated TaskStatusInfo back.
     */
    @PATCH("/api/v2/users/mine/tasks")
    Observable<TaskStatusInfo> submitFinishMyTask(@Body TaskStatus payload);

    @GET("/api/v2/users/mine/tasks")
    Observable<ListResponse<TaskStatusInfo>> getMyTasks();

    /**
     * Identical request to getInntroductions, so either method can serve callers of the
     * introductions endpoint.
     */
    @GET("/api/v2/introductions")
    Observable<ListResponse<NoticeItem>> getDocumentsByPosition(@Query("position") String position);

    /**
     * The layout is posted as the serialized ExploreSelfDefineLayout and read back through the GET
     * on the same path.
     */
    @POST("/api/v2/users/mine/layout")
    Observable<Response> addMyExploreLayout(@Body ExploreSelfDefineLayout model);

    @GET("/api/v2/users/mine/layout")
    Observable<ExploreSelfDefineLayout> getMyExploreLayout();

    /**
     * Returns the same EventQuestion element type as getEvents but from a user-scoped path, paged
     * by limit and offset.
     */
    @GET("/api/v2/users/mine/events/spring-festival-cards")
    Observable<ListResponse<EventQuestion>> getMyEvents(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/games/beta")
    Observable<ListResponse<Game>> getBetaGames(@Query("limit") int limit, @Query("offset") int offset, @Query("manufacture") String manufacture, @Query("model") String model, @Query("mode") String mode);

    @GET("/api/v2/games/reservation")
    Observable<ListResponse<Game>> getReservationGames(@Query("limit") int limit, @Query("offset") int offset, @Query("manufacture") String manufacture, @Query("model") String model, @Query("mode") String mode);

    @POST("/api/v2/users/mine/events/share")
    Observable<Response> postShare(@Body Request request);

    /**
     * The fixed segments han, vr, indie and big_cp sit at the same depth as getTopic's
     * /collections/{id}. The server tells them apart from numeric ids by the segment text. Only
     * the han endpoint returns a list.
     */
    @GET("/api/v2/collections/han")
    Observable<ListResponse<Object>> getChinesizationTopicList();

    @GET("/api/v2/collections/vr")
    Observable<Object> getVRTopic();

    @GET("/api/v2/collections/indie")
    Observable<Object> getIndependentTopic();

    @GET("/api/v2/collections/big_cp")
    Observable<Object> getBigCpTopic();

    /**
     * coll_type is a String and is omitted when null, which requests collections without a type
     * filter.
     */
    @GET("/api/v2/collections")
    Observable<ListResponse<Object>> getTopicList(@Query("limit") int limit, @Query("offset") int offset, @Query("coll_type") String coll_type);

    @GET("/api/v2/collections/{id}")
    Observable<Object> getTopic(@Path("id") int id);

    /**
     * Adding and removing a favorite collection both send a StatusRequest body, using POST and a
     * body-carrying DELETE respectively.
     */
    @POST("/api/v2/users/mine/favorite_collections")
    Observable<Object> addMyFavouriteTopic(@Body StatusRequest statusRequest);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/favorite_collections", hasBody = true)
    Observable<Object> deleteMyFavouriteTopic(@Body StatusRequest statusRequest);

    @GET("/api/v2/users/mine/favorite_collections")
    Observable<ListResponse<Object>> getMyFavouriteTopics(@Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("/api/v2/users/{id}/favorite_collections")
    Observable<ListResponse<Object>> getUserFavouriteTopics(@Path("id") int userId, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Topic comments are paged with primitive offset then limit, so both are always sent, unlike
     * the nullable Integer paging on game comments.
     */
    @GET("/api/v2/collections/{id}/comments")
    Observable<ListResponse<CommentInfo>> getTopicCommentList(@Path("id") int topicId, @Query("offset") int offset, @Query("limit") int limit);

    @POST("/api/v2/collections/{id}/comments")
    Observable<CommentInfo> submitTopicComment(@Path("id") int topicId, @Body EmptyJsonEntity model);

    @GET("/api/v2/collections/{id}/games")
    Observable<ListResponse<Game>> getTopicGames(@Path("id") int topicId, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * The /pay endpoints sit outside /api/v2 on the same host, since each path begins with "/".
     */
    @POST("/pay/token")
    Observable<Response> getPayToken(@Body PasswordRequest passwordRequest);

    @POST("/pay/reset_password")
    Observable<Response> setPayPswd(@Body PasswordChangeRequest passwordChangeRequest);

    @POST("/pay/present")
    Observable<Response> gamegift(@Body ConfigRequest configRequest);

    @GET("/pay/paid_download")
    Observable<Response> getPaidGames();

    /**
     * Both gid and pack_id are primitive ints and always sent. The reply PaidInfo carries the paid
     * download's details.
     */
    @GET("/pay/paid_download_url")
    Observable<PaidInfo> getPaidGameUrl(@Query("gid") int gid, @Query("pack_id") int packId);

    @GET("/api/v2/games/{gid}/paid_download")
    Observable<PurchaseResponse> getGamePaidInfo(@Path("gid") int gid);

    /**
     * The body type is ProfileResponse even though the endpoint checks game permission. The server
     * reads whatever fields that type serializes.
     */
    @POST("/pay/paid_download/check")
    Observable<Response> getUsersGamePermission(@Body ProfileResponse viewHostGamePushTo);

    @GET("/pay/paid_download/{gid}")
    Observable<Response> getGamePayOrder(@Path("gid") int gameId);

    /**
     * Posts a PayRequest and decodes the reply as CommentResponse, not the generic Response used
     * by the other /pay posts.
     */
    @POST("/pay/pay_download")
    Observable<CommentResponse> gamePaid(@Body PayRequest payRequests);

    /**
     * The four-argument overload adds start and end Strings. Since they are nullable, passing null
     * for both yields the same request as the two-argument overload. The accepted format of start
     * and end is whatever the server expects.
     */
    @GET("/pay/query_recharges")
    Observable<ListResponse<PayResult>> getRecharges(@Query("start") String start, @Query("end") String end, @Query("limit") int limit, @Query("offset") int offset);

    @GET("/pay/query_recharges")
    Observable<ListResponse<PayResult>> getRecharges(@Query("limit") int limit, @Query("offset") int offset);

    /**
     * Same overload pattern as getRecharges: start and end are optional String bounds before the
     * primitive paging values.
     */
    @GET("/pay/orders")
    Observable<ListResponse<ProductDetailResponse>> getYoPayOrders(@Query("start") String start, @Query("end") String end, @Query("limit") int limit, @Query("offset") int offset);

    @GET("/pay/orders")
    Observable<ListResponse<ProductDetailResponse>> getYoPayOrders(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/pay/exchanges")
    Observable<ListResponse<Object>> getExchangeHistory(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/pay/presents")
    Observable<ListResponse<Object>> getPresentsHistory(@Query("limit") int limit, @Query("offset") int offset);

    /**
     * Per-user and global product lists return untyped Object, so their shape is known only to the
     * callers.
     */
    @GET("/pay/{uid}/products")
    Observable<Object> getUserPayProducts(@Path("uid") int uid);

    @GET("/pay/products")
    Observable<Object> getPayProductes();

    @GET("/pay/state")
    Observable<PayState> getUserPayState();

    /**
     * Credit history is paged with primitive limit and offset and returns CreditRecord entries.
     */
    @GET("/api/v2/users/mine/credits")
    Observable<ListResponse<CreditRecord>> getCreditRecord(@Query("limit") int limit, @Query("offset") int offset);

    /**
     * rec_type is a nullable String placed before the paging values and is dropped from the query
     * when null.
     */
    @GET("/api/v2/users/mine/recommends")
    Observable<ListResponse<RecommendRecord>> getRecommendRecord(@Query("rec_type") String recType, @Query("limit") int limit, @Query("offset") int offset);

    @POST("/api/v2/users/mine/recommends")
    Observable<Response> submitRecommendGame(@Body EmptyJsonBody model);

    @GET("/api/v2/messages/{id}")
    Observable<GAMessage> getMessageDetail(@Path("id") int gaMessageId);

    /**
     * Message paging takes offset before limit. mtype is a nullable String, so null lists messages
     * without a type filter.
     */
    @GET("/api/v2/messages")
    Observable<GameMessageList> getMessageList(@Query("mtype") String type, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Mark-all-read and mark-one-read both PATCH with a ConfigResponse body. The only difference
     * is whether a message id is added to the path.
     */
    @PATCH("/api/v2/messages")
    Observable<Response> submitMessageReadAll(@Body ConfigResponse responses);

    @PATCH("/api/v2/messages/{id}")
    Observable<GAMessage> submitMessageRead(@Path("id") int id, @Body ConfigResponse responses);

    /**
     * A body-carrying DELETE on the message collection. The SimpleResponse body selects which
     * messages to remove, and the reply is decoded as a single GAMessage.
     */
    @HTTP(method = "DELETE", path = "/api/v2/messages", hasBody = true)
    Observable<GAMessage> deleteMessages(@Body SimpleResponse responses);

    @HTTP(hasBody = true, method = "DELETE", path = "/api/v2/users/mine/games")
    Observable<Response> deleteMyGame(@Body Request request);

    @GET("/api/v2/thread/{PostID}/relatives")
    Observable<ListResponse<ThreadItem>> getThreadRelatives(@Path("PostID") int FeedId);

    @GET("/api/v2/shovel_event")
    Observable<FeedPayload> shovel();

    @GET("/api/v2/feeds/follow-recommend")
    Observable<UnknowData> getSquareRecommend(@Query("type") String type);

    /**
     * Group paging takes offset before limit, which is the reverse of getHotGroups.
     */
    @GET("/api/v2/groups")
    Observable<ListResponse<ForumInfo>> getAllTeamList(@Query("offset") int offset, @Query("limit") int limit);

    @GET("/api/v2/groups/official-maintained")
    Observable<ListResponse<ForumInfo>> getOfficialTeamList();

    @GET("/api/v2/groups/{teamId}")
    Observable<ForumInfo> getTeamInfo(@Path("teamId") int teamId);

    //创建组织
    @POST("/api/v2/groups/0")
    Observable<ResponseCreateTeam> createTeam(@Body Request request);

    @GET("/api/v2/users/mine/groups")
    Observable<ListResponse<ForumInfo>> getMyTeamList(@Query("offset") int offset, @Query("limit") int limit);

    /**
     * Pinning and quitting a group share this path. POST pins and a body-carrying DELETE quits,
     * and each returns CommonResponse.
     */
    @POST("/api/v2/users/mine/groups")
    Observable<CommonResponse> bringTeamToTop(@Body Request request);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/groups", hasBody = true)
    Observable<CommonResponse> quitTeam(@Body Request request);

    @GET("/api/v2/groups/{teamId}/settings")
    Observable<MemberRights> getMyTeamSetting(@Path("teamId") int forumId);

    @GET("/api/v2/groups/{teamId}/thread_list")
    Observable<ListResponse<FeedItem>> getTeamFeeds(@Path("teamId") int teamId, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * Pages by a long timestamp instead of an offset, so the caller passes a cursor value rather
     * than an item count. No offset is sent.
     */
    @GET("/api/v2/users/mine/feeds")
    Observable<ListResponse<FeedItem>> getFeeds(@Query("limit") int limit, @Query("timestamp") long timestamp);

    /**
     * Removes a feed item with a body-carrying DELETE on the same path that getFeeds reads.
     */
    @HTTP(method = "DELETE", path = "/api/v2/users/mine/feeds", hasBody = true)
    Observable<Response> deleteFeed(@Body Request request);

    @GET("/api/v2/groups/{gid}/members")
    Observable<ListResponse<ForumMember>> getTeamMembers(@Path("gid") int gid, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * One members path serves three role changes chosen only by verb: POST makes an admin, PATCH
     * makes a normal member and DELETE makes a visitor. Using the wrong verb silently applies a
     * different role.
     */
    @POST("/api/v2/groups/{gid}/members")
    Observable<CommonResponse> setTeamMemberToAdmin(@Path("gid") int gid, @Body Request request);

    @PATCH("/api/v2/groups/{gid}/members")
    Observable<CommonResponse> setTeamMemberToNormal(@Path("gid") int gid, @Body Request request);

    @HTTP(method = "DELETE", path = "/api/v2/groups/{gid}/members", hasBody = true)
    Observable<CommonResponse> setTeamMemberToVisitor(@Path("gid") int gid, @Body Request request);

    /**
     * The applies path is read with GET, answered with PATCH (dealTeamApplied) and submitted with
     * POST (applyTeam). Only the verb separates handling an application from making one.
     */
    @GET("/api/v2/groups/{gid}/applies")
    Observable<ListResponse<ForumMember>> getTeamApplied(@Path("gid") int gid, @Query("offset") int offset, @Query("limit") int limit);

    @PATCH("/api/v2/groups/{gid}/applies")
    Observable<CommonResponse> dealTeamApplied(@Path("gid") int gid, @Body Request request);

    @POST("/api/v2/groups/{teamId}/applies")
    Observable<Response> applyTeam(@Path("teamId") int teamId, @Body Request request);

    /**
     * recent is a primitive int and always sent, after limit and offset.
     */
    @GET("/api/v2/groups/hot_list")
    Observable<ListResponse<ForumInfo>> getHotGroups(@Query("limit") int limit, @Query("offset") int offset, @Query("recent") int recent);

    /**
     * PATCH with a generic Request body on the group's own path, returning ResponseModifyTeam.
     */
    @PATCH("/api/v2/groups/{id}")
    Observable<ResponseModifyTeam> modifyTeamInfo(@Path("id") int forumId, @Body Request request);

    /**
     * The parameter is named forumId but is sent as the name query, so callers pass the candidate
     * group name here.
     */
    @GET("/api/v2/groups/check-exists")
    Observable<ResponseCheckTeamName> checkTeamName(@Query("name") String forumId);

    @GET("/api/v2/box/wilder/news")
    Observable<ListResponse<ThreadItem>> getBlueBoxThreads(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/{uid}/activities")
    Observable<ListResponse<FeedEvent>> getUserActivities(@Path("uid") int uid, @Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/{uid}/posts")
    Observable<ListResponse<ThreadItem>> getUserPosts(@Path("uid") int uid, @Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/users/mine/posts")
    Observable<ListResponse<ThreadItem>> getMyPosts(@Query("limit") int limit, @Query("offset") int offset);

    /**
     * server is an int here and in getGameScoreList, but getBoxServerInfo sends it as a String
     * serverId. mmt is a nullable String on each of these box/wilder calls.
     */
    @GET("/api/v2/box/wilder/achievements")
    Observable<PlayerStats> getOverallScore(@Query("server") int server, @Query("mmt") String mmt);

    /**
     * The body is decoded straight into an ArrayList rather than a ListResponse wrapper, so this
     * endpoint's reply must be a bare list.
     */
    @GET("/api/v2/box/wilder/server_list")
    Observable<ArrayList<ServerInfo>> getGameServerList(@Query("mmt") String mmt);

    @GET("/api/v2/box/wilder/server_info")
    Observable<ServerInfo> getBoxServerInfo(@Query("server") String serverId);

    @GET("/api/v2/box/wilder/combat_list")
    Observable<ListResponse<BattleStats>> getGameScoreList(@Query("server") int server, @Query("offset") int offset, @Query("limit") int limit, @Query("mmt") String mmt);

    /**
     * Game roles whose name or id matches the keyword.
     */
    @GET("/api/v2/box/roles")
    Observable<com.netease.ypw.android.business.data.dto.ResponseList<unnamed.GameRole>> queryGameRoles(@Query("keyword") String keyword);

    /**
     * This overload also sends type, which is a primitive and therefore always present. The
     * keyword-only overload omits type entirely.
     */
    @GET("/api/v2/box/roles")
    Observable<com.netease.ypw.android.business.data.dto.ResponseList<unnamed.GameRole>> queryGameRoles(@Query("keyword") String keyword, @Query("type") int type);

    /**
     * Binds the role ("role_id", "sid") to the account; see BindRoleResult for the answers.
     */
    @POST("/api/v2/users/mine/box/roles")
    Observable<unnamed.BindRoleResult> bindGameRole(@Body Request request);

    /**
     * The account's bound roles, the current role first.
     */
    @GET("/api/v2/users/mine/box/roles")
    Observable<com.netease.ypw.android.business.data.dto.ResponseList<com.netease.bluebox.boxaccount.BindRoleInfo>> getBindRoles();

    /**
     * Switching the current role posts a Request to the /current sub-path, while binding and
     * unbinding use the parent /roles path with POST and body-carrying DELETE.
     */
    @POST("/api/v2/users/mine/box/roles/current")
    Observable<Response> switchGameRole(@Body Request request);

    @HTTP(method = "DELETE", path = "/api/v2/users/mine/box/roles", hasBody = true)
    Observable<Response> unbindGameRole(@Body Request request);

    /**
     * The latest battles of the players the user follows: type 1 box friends, 2 game friends.
     */
    @GET("/api/v2/users/{uid}/box/follow_scores")
    Observable<ResponseList<com.netease.bluebox.score.bean.PerGameScore>> getFollowScoreList(@Path("uid") int uid, @Query("limit") int limit, @Query("type") int type, @Query("role_id") String roleId);

    /**
     * One role's battles of the last 30 days, newest first, paged by offset.
     */
    @GET("/api/v2/box/roles/combat_list")
    Observable<ListResponse<com.netease.bluebox.score.bean.PerGameScore>> getRoleScoreList(@Query("role_id") String roleId, @Query("sid") String sid, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * The rank board of the user's friends (type 1 box friends, 2 game friends), best first.
     */
    @GET("/api/v2/users/mine/box/friend_rank")
    Observable<ListResponse<com.netease.bluebox.data.UserRank>> getFriendRankList(@Query("type") int type);

    /**
     * Both role_id and sid are Strings, and both are dropped from the query if null.
     */
    @GET("/api/v2/box/roles/score")
    Observable<com.netease.bluebox.score.bean.OverallGameScore> getRoleOverallScore(@Query("role_id") String roleId, @Query("sid") String sid);

    /**
     * Returns ResponseList of online friends for one role, identified by role_id and sid.
     */
    @GET("/api/v2/box/roles/online_friends")
    Observable<ResponseList<com.netease.bluebox.gamefriend.GameFriendInfo>> getGameOnlineFriends(@Query("role_id") String roleId, @Query("sid") String sid);

    @GET("/api/v2/thread/hot_list")
    Observable<ListResponse<FeedItem>> getHotThreads(@Query("limit") int limit, @Query("offset") int offset);

    @GET("/api/v2/official-recommend-posts")
    Observable<ListResponse<ThreadItem>> getHotPosts();

    /**
     * Tags are read as a ProfileRequest and written back with the same type in postMineTags, so a
     * read-modify-write cycle can reuse the object.
     */
    @GET("/api/v2/users/mine/tags")
    Observable<ProfileRequest> getMineTags();

    @POST("/api/v2/users/mine/tags")
    Observable<Response> postMineTags(@Body ProfileRequest model);

    /**
     * Posts the client's app list. getMyUpdateGames below also uses POST, because its app payload
     * travels in the body while the reply is a game list.
     */
    @POST("/api/v2/users/mine/apps")
    Observable<Response> uploadAppInfo(@Body AppListRequest requests);

    @POST("/api/v2/users/mine/update")
    Observable<ListResponse<Game>> getMyUpdateGames(@Body AppListPayload payload);

    /**
     * A PATCH with a Request body on the video's path. The response is the generic Response.
     */
    @PATCH("/api/v2/videos/{vid}")
    Observable<Response> addVideoCount(@Path("vid") int vid, @Body Request request);

    /**
     * Log upload goes to /log/list/v2, outside /api/v2, carrying an UploadLogRequest body.
     */
    @POST("/log/list/v2")
    Observable<Response> trace(@Body UploadLogRequest mUploadLogRequest);

    //fingerPrint
    @GET("/api/v2/fp_tokens")
    Observable<UploadConfig> getFpToken();

    //log
    @POST("/api/v2/statistics")
    Observable<Response> ursLog(@Body UrsLog ursLog);

    //album
    @GET("/api/v2/users/{id}/album")
    Observable<ListResponse<ImageFile>> getAlbum(@Path("id") int uid);

    @POST("/api/v2/users/mine/album")
    Observable<ImageFile> addAlbumImage(@Body ImageFile image);

    @DELETE("/api/v2/users/mine/album/{id}")
    Observable<Response> deleteAlbumImage(@Path("id") int id);
}
