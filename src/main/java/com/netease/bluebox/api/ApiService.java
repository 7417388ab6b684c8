/*
 * Builds the app's shared HTTP stack. It creates an OkHttp client whose interceptors add token and
 * user-agent headers, sign JSON bodies, gzip on request, report 401s and retry GETs after SSL
 * errors, plus a Jackson mapper with custom deserializers, and creates the Retrofit services from
 * them. init must run before api or the data sources are used, because those fields stay null
 * until then. Token loss is pushed to tokenInvalidSubject and combined with triggerSubject, so one
 * invalid-token event per trigger clears the token and asks for a new one. It also gathers device
 * details and posts them, and adapts Retrofit calls so that callbacks run on the main thread.
 */
package com.netease.bluebox.api;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.UnknowData;
import com.netease.bluebox.data.source.CommentDataSource;
import com.netease.bluebox.data.source.DanmukuDataSource;
import com.netease.bluebox.data.source.ThreadDataSource;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.im.CustomMessage.FollowAttachment;
import com.netease.bluebox.im.CustomMessage.LifeExtendAttachment;
import com.netease.bluebox.im.CustomMessage.LikeAttachment;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.SSLException;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import retrofit.Call;
import retrofit.CallAdapter;
import retrofit.Callback;
import retrofit.JacksonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import unnamed.AccountManager;
import unnamed.CommentInfoDeserializer;
import unnamed.DeviceInfo;
import unnamed.FeedEvent;
import unnamed.FeedItem;
import unnamed.FeedPayload;
import unnamed.GameDeserializer;
import unnamed.Logger;
import unnamed.NetworkModule;
import unnamed.Utils;

public class ApiService {

    /**
     * Created on the first getInstance call; the clients and services still need a separate init
     * call.
     */
    private static ApiService instance;

    public Api api;
    public DanmukuDataSource danmukuSource;
    public ThreadDataSource threadSource;
    public CommentDataSource commentSource;

    private RequestUserAgent userAgent = new RequestUserAgent();
    public ObjectMapper mapper;
    public OkHttpClient client;
    public OkHttpClient imageClient;
    private WeixinApi weixinApi;
    private WeiboApi weiboApi;
    /**
     * Receives the wall-clock time at which a token was found missing or was rejected with a 401.
     */
    public Subject<Long, Long> tokenInvalidSubject;
    /**
     * Receives trigger timestamps that are compared against the latest invalid-token time; init
     * seeds it with 0.
     */
    public Subject<Long, Long> triggerSubject;
    /**
     * Set by the network interceptor, so it only moves when a request actually reaches the
     * network, not when OkHttp answers from cache.
     */
    public AtomicLong lastActiveTime = new AtomicLong(0);

    /**
     * Pending device report, kept until a post succeeds so that postDeviceInfo can send it again
     * later.
     */
    Request deviceInfo = null;

    public boolean ready = false;

    public static ApiService getInstance() {
        if (instance == null) {
            instance = new ApiService();
        }
        return instance;
    }

    public void init() {
        List<Interceptor> networkInterceptorList = new ArrayList<>();
        // Adds the token header only for paths starting with /pay, replacing any existing one. Any
        // failure while building the header is printed, and the unchanged request is sent.
        networkInterceptorList.add(new Interceptor() {

            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Request request = chain.request();
                try {
                    if (chain.request().url().getPath().startsWith("/pay")) {
                        request = chain.request().newBuilder().header("X-Ypw-Token", AccountManager.getTokenHeader().getBase64Value()).build();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chain.proceed(request);
            }
        });

        // Passes the /pay interceptor to NetworkModule together with the server name from
        // AppContext.
        NetworkModule.init(AppContext.getInstance(), true, true, AppContext.getInstance().getServerName(), networkInterceptorList);

        tokenInvalidSubject = new SerializedSubject(PublishSubject.create());
        triggerSubject = new SerializedSubject(PublishSubject.create());
        // Each new value on either subject pairs the latest of both. An invalid time later than
        // the last trigger yields that trigger time, otherwise -1, which the filter drops.
        // distinct then lets each trigger time through only once. Example: trigger 500, then
        // invalid at 1000, emits 500, and the token is cleared and refetched. A further invalid at
        // 2000 emits 500 again and is dropped, until a newer trigger arrives.
        Observable
                .combineLatest(tokenInvalidSubject, triggerSubject, new Func2<Long, Long, Long>() {
                    @Override
                    public Long call(Long tokenInvalidTimestamp, Long triggerTimestamp) {
                        if (tokenInvalidTimestamp <= triggerTimestamp) {
                            return -1L;
                        } else {
                            return triggerTimestamp;
                        }

                    }
                })
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long timestamp) {
                        return timestamp > 0;
                    }
                })
                .distinct()
                .subscribe(new Action1<Long>() {

                    @Override
                    public void call(Long requestTimestamp) {
                        AccountManager.clearToken();
                        AppContext.getInstance().retryGetToken();
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
        // Seeds triggerSubject so combineLatest has a value to pair with. As 0 it never passes the
        // > 0 filter itself, so a positive trigger is needed before any clear happens.
        triggerSubject.onNext(0L);

        // 设置请求头User-Agent与帐号、设备认证
        Interceptor tokenCheckInterceptor = new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                // Every request except registration needs a token. Without one, it flags the token
                // invalid and fails with InvalidTokenException, an IOException, before any network
                // call.
                if (!chain.request().url().toString().endsWith("/api/v2/registeration") && !AccountManager.hasToken()) {
                    tokenInvalidSubject.onNext(System.currentTimeMillis());
                    RequestHeaderToken token = AccountManager.getTokenHeader();
                    throw new InvalidTokenException(chain.request().url() + ":" + "Invalid header: devid: " + token.strNewDevId + " token " + token.strToken);
                }
                // addHeader appends rather than replaces, so headers a caller set itself are sent
                // alongside these.
                com.squareup.okhttp.Request request = chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("X-Ypw-Token", AccountManager.getTokenHeader().getBase64Value())
                        .addHeader("User-Agent", userAgent.getBase64Value())
                        .build();
                return chain.proceed(request);
            }
        };

        Interceptor signInterceptor = new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Request request = chain.request();
                // Reads the whole body as JSON so it can be signed. The body is rebuilt with the
                // same media type, and requests without a body pass through untouched.
                if (request.body() != null) {
                    Buffer buffer = new Buffer();
                    request.body().writeTo(buffer);
                    MediaType mediaType = request.body().contentType();
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode node;
                    // An empty body is treated as {} so it still receives a timestamp and
                    // signature.
                    if (buffer.size() <= 0) {
                        node = mapper.createObjectNode();
                    } else {
                        node = mapper.readTree(buffer.readUtf8());
                    }
                    long mills = System.currentTimeMillis();
                    // Arrays and other non-object JSON are re-serialized without a timestamp or
                    // signature.
                    if (node.isObject()) {
                        String signString = "";
                        List<String> fieldNameList = new ArrayList<>();
                        Iterator<String> i = node.fieldNames();
                        while (i.hasNext()) {
                            fieldNameList.add(i.next());
                        }
                        Collections.sort(fieldNameList);
                        Iterator<String> iterator = fieldNameList.iterator();
                        while (iterator.hasNext()) {
                            signString += iterator.next() + "|";
                        }
                        // The signed string is the sorted field names, each followed by '|', then
                        // the millisecond time. Example: body {b:1,a:2} at time 1000 signs
                        // "a|b|1000", and the body gains timestamp 1000 plus the SHA-1 hex of that
                        // string.
                        String hash = Utils.sha1Hex(signString + String.valueOf(mills));
                        ((ObjectNode) node).put("timestamp", mills);
                        ((ObjectNode) node).put("signature", hash);
                    }
                    // The rebuilt body replaces the original only for POST, DELETE and PATCH;
                    // other methods proceed with their original request.
                    RequestBody body = RequestBody.create(mediaType, mapper.writeValueAsString(node));
                    if (request.method().equals("POST")) {
                        request = chain.request().newBuilder().post(body).build();
                    } else if (request.method().equals("DELETE")) {
                        request = chain.request().newBuilder().delete(body).build();
                    } else if (request.method().equals("PATCH")) {
                        request = chain.request().newBuilder().patch(body).build();
                    }
                }
                return chain.proceed(request);
            }
        };

        // 统一处理HTTP 401
        Interceptor tokenErrorInterceptor = new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Request req = chain.request();
                Headers headers = req.headers();
                // A request opts out of 401 handling by carrying a notHandleTokenErr header with
                // any value. The header is stripped before sending, so the server never sees it.
                String notHandleTokenErr = headers.get("notHandleTokenErr");
                boolean shouldHandle = true;

                if (notHandleTokenErr != null) {
                    shouldHandle = false;
                    Headers newHeaders = headers.newBuilder().removeAll("notHandleTokenErr").build();
                    req = req.newBuilder().headers(newHeaders).build();
                    Logger.debug("notHandleTokenErr, newHeaders: " + newHeaders.names());
                }

                com.squareup.okhttp.Response response = chain.proceed(req);
                // A 401 reports the token as invalid but still returns the response unchanged to
                // the caller.
                if (response.code() == 401 && shouldHandle) {
                    Logger.debug("token失效");
                    tokenInvalidSubject.onNext(System.currentTimeMillis());
                }
                return response;
            }
        };

        Interceptor timestampInterceptor = new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Response response = chain.proceed(chain.request());
                // Runs only after a response arrives, so a failed attempt leaves the previous time
                // in place.
                lastActiveTime.set(System.currentTimeMillis());
                return response;
            }
        };

        Interceptor gzipInterceptor = new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Request originalRequest = chain.request();
                String header = originalRequest.header("Content-Encoding");
                // Only bodies whose request already declares Content-Encoding gzip are compressed.
                // The gzip stream is then buffered so the new body has a known length.
                if (originalRequest.body() != null && header != null && header.equals("gzip")) {
                    com.squareup.okhttp.Request compressedRequest = originalRequest.newBuilder()
                            .header("Content-Encoding", "gzip")
                            .method(originalRequest.method(), bufferBody(gzipBody(originalRequest.body())))
                            .build();
                    return chain.proceed(compressedRequest);
                } else {
                    return chain.proceed(originalRequest);
                }
            }

            // Writes the body into memory once so contentLength can report an exact size. writeTo
            // drains that buffer, so this body can be written out only once.
            private RequestBody bufferBody(RequestBody body) throws IOException {
                final Buffer buffer = new Buffer();
                body.writeTo(buffer);
                return new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override
                    public long contentLength() {
                        return buffer.size();
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        sink.write(buffer.readByteArray());
                    }
                };
            }

            // Compresses while writing, so the length is unknown and reported as -1 until
            // bufferBody captures it. Closing the gzip sink writes the gzip trailer.
            private RequestBody gzipBody(final RequestBody body) {
                return new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override
                    public long contentLength() {
                        return -1;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                        body.writeTo(gzipSink);
                        gzipSink.close();
                    }
                };
            }
        };

        final Interceptor retryInterceptor = new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                com.squareup.okhttp.Request uninterceptedRequest = chain.request();
                // Only GETs are retried: up to 3 attempts, and only after SSLException. Other
                // exceptions propagate at once, and the third SSL failure is rethrown.
                if (!uninterceptedRequest.method().equals("GET")) {
                    return chain.proceed(uninterceptedRequest);
                } else {
                    int tryCount = 0;
                    boolean success = false;
                    com.squareup.okhttp.Response retVal = null;
                    while (!success && tryCount < 3) {
                        ++tryCount;
                        try {
                            retVal = chain.proceed(uninterceptedRequest);
                            success = true;
                        } catch (SSLException e) {
                            Logger.errorWithTag("RetryInterceptor", e.getMessage());
                            Logger.errorWithTag("RetryInterceptor", e.getLocalizedMessage());
                            if (tryCount == 3) {
                                throw e;
                            }
                        }
                    }
                    return retVal;
                }
            }
        };


        // Application interceptors run in the order they are added. The token check and signing
        // therefore happen once per call, while retry resends the already signed and compressed
        // request. timestampInterceptor is a network interceptor and runs for each network
        // attempt.
        client = new OkHttpClient();
        // imageClient gets no interceptors here, only the larger cache set below.
        imageClient = new OkHttpClient();
        client.interceptors().add(tokenCheckInterceptor);
        client.interceptors().add(signInterceptor);
        client.interceptors().add(gzipInterceptor);
        client.interceptors().add(tokenErrorInterceptor);
        client.interceptors().add(retryInterceptor);
        client.networkInterceptors().add(timestampInterceptor);

        mapper = new ObjectMapper();

        SimpleModule module = new SimpleModule();
        module.addDeserializer(Game.class, new GameDeserializer());
        module.addDeserializer(CommentInfo.class, new CommentInfoDeserializer());
        module.addDeserializer(LikeAttachment.LikeData.class, new LikeAttachment.LikeDataDeserializer());
        module.addDeserializer(LifeExtendAttachment.LifeExtend.class, new LifeExtendAttachment.LifeExtendDeserializer());
        module.addDeserializer(FollowAttachment.FollowData.class, new FollowAttachment.FollowDataDeserializer());
        // These deserializers receive this same mapper instance, which gains the custom module
        // once registerModule runs.
        module.addDeserializer(FeedEvent.class, new FeedEvent.FeedEventDeserializer(mapper));
        module.addDeserializer(FeedItem.class, new FeedItem.FeedItemDeserializer(mapper));
        module.addDeserializer(FeedPayload.class, new FeedPayload.FeedPayloadDeserializer(mapper));
        module.addDeserializer(UnknowData.class, new UnknowData.UnknowDataDeserializer(mapper));

        mapper.registerModule(module);

        // Retrofit picks a call adapter from the method's return type. RxJava handles Observable
        // methods, and ExecutorCallAdapterFactory handles ExecutorCall ones.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppContext.getInstance().getServerName())
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(new ExecutorCallAdapterFactory())
                .build();

        initApis(retrofit);

        File cacheDir = AppContext.getInstance().getCacheDir();
        // Without a cache directory, both clients run with no HTTP cache.
        if (cacheDir != null) {
            // 10MB API Cache & 100MB Image Cache
            client.setCache(new Cache(new File(cacheDir, "HttpResponseCache"), 10 * 1024 * 1024));
            imageClient.setCache(new Cache(new File(cacheDir, "HttpImageCache"), 100 * 1024 * 1024));
        }
    }

    /**
     * Built on first use with a plain OkHttpClient, so none of the token, signing or retry
     * interceptors apply. It reuses the mapper created in init.
     */
    public WeixinApi getWeixinApi() {
        if (weixinApi == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.weixin.qq.com")
                    .client(new OkHttpClient())
                    .addConverterFactory(JacksonConverterFactory.create(mapper))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addCallAdapterFactory(new ExecutorCallAdapterFactory())
                    .build();
            weixinApi = retrofit.create(WeixinApi.class);
        }
        return weixinApi;
    }

    /**
     * Same lazy pattern as getWeixinApi, pointed at the other external host.
     */
    public WeiboApi getWeiboApi() {
        if (weiboApi == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.weibo.com")
                    .client(new OkHttpClient())
                    .addConverterFactory(JacksonConverterFactory.create(mapper))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addCallAdapterFactory(new ExecutorCallAdapterFactory())
                    .build();
            weiboApi = retrofit.create(WeiboApi.class);
        }
        return weiboApi;
    }

    private void initApis(Retrofit retrofit) {
        this.api = retrofit.create(Api.class);
        this.danmukuSource = retrofit.create(DanmukuDataSource.class);
        this.threadSource = retrofit.create(ThreadDataSource.class);
        this.commentSource = retrofit.create(CommentDataSource.class);
    }

    /**
     * Extends IOException so interceptors can throw it through OkHttp, and callers receive it as a
     * request failure.
     */
    public static class InvalidTokenException extends IOException {

        public InvalidTokenException() {
            super();
        }

        public InvalidTokenException(String msg) {
            super(msg);
        }
    }

    /**
     * Any failure, such as a client with no cache, is printed and ignored. If the first eviction
     * throws, the image cache is left as is.
     */
    public void clearCache() {
        try {
            client.getCache().evictAll();
            imageClient.getCache().evictAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传设备信息
     */
    public void collectDeviceInfo(GL10 gl) {
        // Gathers GPU strings from the given GL context plus build, memory, screen and telephony
        // identifiers into one request, then posts it at once.
        deviceInfo = new Request();
        deviceInfo.addProperties("OpenGL Version", DeviceInfo.orUnknown(gl.glGetString(GL10.GL_VERSION)));
        deviceInfo.addProperties("OpenGL Renderer", DeviceInfo.orUnknown(gl.glGetString(GL10.GL_RENDERER)));
        deviceInfo.addProperties("OpenGL Vendor", DeviceInfo.orUnknown(gl.glGetString(GL10.GL_VENDOR)));
        deviceInfo.addProperties("OpenGL ES Extensions", DeviceInfo.orUnknown(gl.glGetString(GL10.GL_EXTENSIONS)));
        deviceInfo.addProperties("OpenGL Max Texture Size", DeviceInfo.getMaxTextureSizeText());

        deviceInfo.addProperties("SDK", DeviceInfo.getSdkVersion());
        deviceInfo.addProperties("Model", DeviceInfo.getModel());
        deviceInfo.addProperties("Device", DeviceInfo.getDevice());
        deviceInfo.addProperties("Fingerprint", DeviceInfo.getFingerprint());
        deviceInfo.addProperties("ABI", DeviceInfo.getSupportedAbis());
        deviceInfo.addProperties("Android_id", DeviceInfo.getAndroidId());
        deviceInfo.addProperties("ID", DeviceInfo.getBuildId());
        deviceInfo.addProperties("Manufacturer", DeviceInfo.getManufacturer());
        deviceInfo.addProperties("Display", DeviceInfo.getDisplayId());
        deviceInfo.addProperties("Hardware", DeviceInfo.getHardware());
        deviceInfo.addProperties("Board", DeviceInfo.getBoard());
        deviceInfo.addProperties("Product", DeviceInfo.getProduct());
        deviceInfo.addProperties("Serial", DeviceInfo.getSerial());

        deviceInfo.addProperties("Total RAM", DeviceInfo.getMemTotal());
        deviceInfo.addProperties("Kernel Architecture", DeviceInfo.getOsArch());
        deviceInfo.addProperties("Java VM Name", DeviceInfo.getVmName());

        deviceInfo.addProperties("System Features", DeviceInfo.getSystemFeatures());

        deviceInfo.addProperties("Screen Density", DeviceInfo.getDensityText());
        deviceInfo.addProperties("Screen DPI", DeviceInfo.getDensityDpiText());
        deviceInfo.addProperties("Screen Resolution", DeviceInfo.getScreenSizeText());
        deviceInfo.addProperties("Screen Size", DeviceInfo.getScreenInchesText());
        deviceInfo.addProperties("Screen Layout", DeviceInfo.getScreenLayoutText());

        deviceInfo.addProperties("IMEI", DeviceInfo.getDeviceId());
        deviceInfo.addProperties("IMSI", DeviceInfo.getSubscriberId());

        deviceInfo.addProperties("OpenGL ES Version", DeviceInfo.getGlEsVersion());

        postDeviceInfo();
    }

    /**
     * Does nothing when no report is pending. The request runs on the io scheduler and is
     * delivered on the main thread. Success copies the returned token into AccountManager and
     * clears the pending report; failure only logs, so the report stays for a later call.
     */
    public void postDeviceInfo() {
        if (deviceInfo != null) {
            api.postDevices(deviceInfo)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RequestHeaderToken>() {
                @Override
                public void call(RequestHeaderToken requestHeaderToken) {
                    AccountManager.copyToken(requestHeaderToken);
                    deviceInfo = null;
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.error("post device error:" + throwable.toString());
                }
            });
        }
    }

    class ExecutorCallAdapterFactory implements CallAdapter.Factory {
        final Executor callbackExecutor = new MainThreadExecutor();

        @Override
        public CallAdapter<?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // Returning null tells Retrofit this factory does not handle the return type, so other
            // adapters are tried.
            if (Utils.getRawClass(returnType) != ExecutorCall.class) {
                return null;
            }

            final Type responseType = Utils.getCallResponseType(returnType);
            return new CallAdapter<ExecutorCall<?>>() {
                @Override
                public Type responseType() {
                    return responseType;
                }

                @Override
                public <R> ExecutorCall<?> adapt(Call<R> call) {
                    return createCall(call);
                }
            };
        }

        <R> ExecutorCall<?> createCall(Call<R> call) {
            return new ExecutorCall<R>(callbackExecutor, call);
        }
    }

    /**
     * Wraps a Retrofit call so that enqueue callbacks are posted to the main thread. execute and
     * clone go straight to the delegate, so clone returns an unwrapped call.
     */
    public class ExecutorCall<T> implements Call<T> {
        private final Call<T> delegate;
        private final Executor callbackExecutor;

        private ExecutorCallback<T> wrapper;

        private boolean canceled = false;

        public ExecutorCall(Executor callbackExecutor, Call<T> delegate) {
            this.callbackExecutor = callbackExecutor;
            this.delegate = delegate;
        }

        @Override
        public retrofit.Response<T> execute() throws IOException {
            return delegate.execute();
        }

        @Override
        public void enqueue(Callback<T> callback) {
            wrapper = new ExecutorCallback<T>(callbackExecutor, callback);
            delegate.enqueue(wrapper);
        }

        @Override
        public void cancel() {
            // Cancelling detaches the callback wrapper, so no result is delivered afterwards.
            // Before enqueue there is no wrapper, and only the flag is set.
            canceled = true;

            if (wrapper != null) {
                wrapper.cancel();
            }
        }

        @Override
        public Call<T> clone() {
            return delegate.clone();
        }
    }

    /**
     * Checks delegate twice: on the delivering thread before posting, and again on the main
     * thread, because cancel may clear it in between.
     */
    public class ExecutorCallback<T> implements Callback<T> {
        private final Executor callbackExecutor;
        private Callback<T> delegate;
        private boolean cancelled = false;

        public ExecutorCallback(Executor callbackExecutor, Callback<T> delegate) {
            this.callbackExecutor = callbackExecutor;
            this.delegate = delegate;
        }

        public void cancel() {
            cancelled = true;
            delegate = null;
        }

        @Override
        public void onResponse(final retrofit.Response<T> response, final Retrofit retrofit) {
            // A response that arrives after cancel only drops the callback reference.
            if (cancelled) delegate = null;
            else if (delegate != null)
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) delegate.onResponse(response, retrofit);
                    }
                });
        }

        @Override
        public void onFailure(final Throwable throwable) {
            if (cancelled) delegate = null;
            else if (delegate != null)
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) delegate.onFailure(throwable);
                    }
                });
        }
    }

    /**
     * Posts every runnable to the main looper's queue, so callbacks run later on the UI thread and
     * never inline.
     */
    static class MainThreadExecutor implements Executor {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private MainThreadExecutor() {}

        @Override
        public void execute(Runnable r) {
            mainHandler.post(r);
        }
    }
}
