/*
 * Queues remote calls to a set of XML web services and runs them one at a time on a single
 * background thread, reporting each outcome through a callback. Each public call method fills a
 * Request with the target URL, namespace, api name and response type, queues it and returns its
 * id; most of them also stamp the app key into the param and URL-encode it first. The worker loop
 * in schedule takes the oldest Request, builds an XML body whose RequestJson element carries the
 * Gson-serialized param plus an MD5 sign made with the app secret, and sends it. It then pulls the
 * <api>Result text out of the reply with a SAX handler and turns it into the response type with
 * Gson. The queue, the current request and the shared HttpClient each have their own lock, and the
 * client is rebuilt lazily after a cancel or a failed call.
 */
package com.arcsoft.show.server;

import android.util.Base64;
import android.util.Log;

import com.arcsoft.show.server.data.AnalyticsParam;
import com.arcsoft.show.server.data.AnalyticsRes;
import com.arcsoft.show.server.data.ClientForgetPasswordParam;
import com.arcsoft.show.server.data.ClientForgetPasswordRes;
import com.arcsoft.show.server.data.CommonRes;
import com.arcsoft.show.server.data.DeletePhotoParam;
import com.arcsoft.show.server.data.DeletePhotoRes;
import com.arcsoft.show.server.data.DynamicAdParam;
import com.arcsoft.show.server.data.DynamicAdRes;
import com.arcsoft.show.server.data.FeedBackParam;
import com.arcsoft.show.server.data.FeedBackRes;
import com.arcsoft.show.server.data.GetHotPhotoParam;
import com.arcsoft.show.server.data.GetHotPhotoRes;
import com.arcsoft.show.server.data.GetLotteryInfoParam;
import com.arcsoft.show.server.data.GetLotteryInfoRes;
import com.arcsoft.show.server.data.GetMessageParam;
import com.arcsoft.show.server.data.GetMessageRes;
import com.arcsoft.show.server.data.GetMyPhotoParam;
import com.arcsoft.show.server.data.GetMyPhotoRes;
import com.arcsoft.show.server.data.GetPhotoByIDParam;
import com.arcsoft.show.server.data.GetPhotoByIDRes;
import com.arcsoft.show.server.data.GetPhotoPKValueParam;
import com.arcsoft.show.server.data.GetPhotoPKValueRes;
import com.arcsoft.show.server.data.GetPhotoParam;
import com.arcsoft.show.server.data.GetPhotoRes;
import com.arcsoft.show.server.data.GetTopShowParam;
import com.arcsoft.show.server.data.GetTopShowRes;
import com.arcsoft.show.server.data.GetUserInfoByIdParam;
import com.arcsoft.show.server.data.GetUserInfoByIdRes;
import com.arcsoft.show.server.data.LoginParam;
import com.arcsoft.show.server.data.LoginRes;
import com.arcsoft.show.server.data.LotteryDrawParam;
import com.arcsoft.show.server.data.LotteryDrawRes;
import com.arcsoft.show.server.data.PhotoPKParam;
import com.arcsoft.show.server.data.PhotoPKRes;
import com.arcsoft.show.server.data.ProductAd2Param;
import com.arcsoft.show.server.data.ProductAd2Res;
import com.arcsoft.show.server.data.ProductAdParam;
import com.arcsoft.show.server.data.ProductAdRes;
import com.arcsoft.show.server.data.PushProductParam;
import com.arcsoft.show.server.data.PushProductRes;
import com.arcsoft.show.server.data.QQLoginParam;
import com.arcsoft.show.server.data.RegisterParam;
import com.arcsoft.show.server.data.RegisterRes;
import com.arcsoft.show.server.data.RenrenLoginParam;
import com.arcsoft.show.server.data.SinaLoginParam;
import com.arcsoft.show.server.data.SnsLoginRes;
import com.arcsoft.show.server.data.UpdateDeviceTokenParam;
import com.arcsoft.show.server.data.UpdateDeviceTokenRes;
import com.arcsoft.show.server.data.UpdateLotteryDrawParam;
import com.arcsoft.show.server.data.UpdateLotteryDrawRes;
import com.arcsoft.show.server.data.UpdateParam;
import com.arcsoft.show.server.data.UpdatePasswordParam;
import com.arcsoft.show.server.data.UpdatePasswordRes;
import com.arcsoft.show.server.data.UpdateRes;
import com.arcsoft.show.server.data.UpdateUserProfileParam;
import com.arcsoft.show.server.data.UpdateUserProfileRes;
import com.arcsoft.show.server.data.UploadMZLadyInfoParam;
import com.arcsoft.show.server.data.UploadMZLadyInfoRes;
import com.arcsoft.show.server.data.VotePhotoParam;
import com.arcsoft.show.server.data.VotePhotoRes;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A single shared instance is reached through getInstance; building it loads the secret, creates
 * the HTTP client and starts the worker thread, so the first getInstance call has those side
 * effects.
 */
public class RPCClient {
    private static final String TAG = "RPCClient";

    /**
     * Account endpoint, used by login, QQLogin, RenrenLogin, getUserInfoByID, register,
     * clientForgetPassword and updatePassword; only this one and SNS_URL use https.
     */
    private static final String URL = "https://service.vendor.example/UserService/AccountService.asmx";
    private static final String USER_URL = "http://service.vendor.example/UserService/MZAccountService.asmx";
    private static final String MESSAGE_URL = "http://service.vendor.example/UserService/MeiZhuangXiuService.asmx";
    /**
     * Endpoint for most photo, lottery, ad and PK calls, including both calls that upload Base64
     * bytes.
     */
    private static final String TOOLS_URL = "http://api.vendor.example/UserService/MZiPhoneService.asmx";
    private static final String ANALYTICS_URL = "http://service.vendor.example/UserService/ArcsoftTrackWebService.asmx";
    private static final String CHECK_UPDATE_URL = "http://service.vendor.example/UserService/AndroidService.asmx";
    /**
     * Used only by pushProduct; checkUpdate goes to CHECK_UPDATE_URL, but the two share
     * CHECK_UPDATE_NAME_SPACE.
     */
    private static final String PUSH_PRODUCT_URL="http://service.vendor.example/UserService/CheckUpdate.asmx";
    /**
     * Used by productAd2 and updateDeviceToken.
     */
    private static final String UPDATE_TOKEN_URL="http://api.vendor.example/UserService/MeiZhuangXiuService.asmx";
    private static final String FEEDBACK_URL = "http://service.vendor.example/UserService/xAlbumService.asmx";
    private static final String SNS_URL = "https://service.vendor.example/UserService/SinaWeiboLogin.aspx";

    /**
     * Serves both as the xmlns of the method element in the SOAP body and as the prefix of the
     * SOAPAction header, so api "Login" gives a SOAPAction of NAME_SPACE + "Login".
     */
    private static final String NAME_SPACE = "http://www.vendor.example/UserService/";
    private static final String CHECK_UPDATE_NAME_SPACE = "http://hq.vendor.example/";
    /**
     * Acts as both the api name and a switch: when a request's api equals it, getRequestBody
     * builds a plain <req> body instead of a SOAP envelope, and schedule reads the reply as JSON
     * directly, with no SAX extraction.
     */
    private static final String SINA_LOGIN = "SinaWeiboLogin";

    /**
     * Timeouts are in milliseconds: 20 s to connect and 30 s of socket silence while reading; the
     * socket buffer is 8 KB.
     */
    private static final int TIMEOUT_CONNECTION = 20000;
    private static final int TIMEOUT_SOCKET = 30000;
    private static final int SOCKET_BUFFER_SIZE = 8192;

    private static RPCClient sInstance;
    /**
     * Called on the RPC worker thread, not on the caller's thread; code is either an ErrorCode
     * value or the server's result code, requestCode is the RequestCode the call set, requestId is
     * the id the call method returned, and response is the parsed object or null.
     */
    public interface OnRequestListener {
        public void onRequest(int code, int requestCode, int requestId, Object response);
    }

    /**
     * Shared by every request and read or replaced under mHttpClientLock; schedule sets it to null
     * after a cancel or a failed call, and the next schedule pass builds a fresh one.
     */
    private HttpClient mHttpClient = null;
    private HttpParams mHttpParameters = null;
    private ScheduleThread mWorkThread;
    private Gson mGson = GsonUtil.createGson();
    /**
     * Kept in FIFO order; its own monitor is both the lock for every access and the wait/notify
     * channel between callers and the worker.
     */
    private Queue<Request> mRequestQueue;
    /**
     * Points to the request the worker is running, so cancel can find it and flag it; set and
     * cleared only under mCurRequestLock.
     */
    private Request mCurrentRequest = null;
    private final Object mCurRequestLock = new Object();
    private final Object mHttpClientLock = new Object();
    private int mRequestID = 0;
    private String mAppKey = "YOUR_APP_KEY";
    /**
     * Appended to the request JSON before hashing to make the sign; the secret itself is never
     * written into the body.
     */
    private String mAppSecret;

    /**
     * Implemented in the native library loaded by the static block below, which has to run before
     * the constructor calls this.
     */
    native String getAppSecret();
    static{
        // Runs at class load, so the native method is bound before any instance exists; if the
        // library is missing, loading the class fails with UnsatisfiedLinkError.
        System.loadLibrary("AppSecret");
    }

    /**
     * One queued call: the call method fills every field before queuing it, and later only cancel
     * (on another thread) changes it, by setting canceled.
     */
    private static class Request {
        int requestCode;
        String api;
        String namespace;
        String url;
        /**
         * Target type for Gson; schedule casts the result to CommonRes, so it has to be a
         * CommonRes subtype.
         */
        Type resClass = null;
        boolean isGet = false;
        Object requestBody = null;
        OnRequestListener l;
        /**
         * Set by cancel; once the network call returns, schedule turns it into ErrorCode.CANCEL
         * and drops the HTTP client.
         */
        boolean canceled = false;
        int id;
        /**
         * Base64 text sent in a <bytes> element after RequestJson; it stays null for every call
         * except uploadMZLadyInfo and deletePhoto.
         */
        String uploadContent;

        Request(int id) {
            this.id = id;
        }
    }

    /**
     * The first call creates the client, which builds the HTTP client and starts the worker; later
     * calls return that same object.
     */
    public static RPCClient getInstance() {
        if (sInstance == null)
            sInstance = new RPCClient();
        return sInstance;
    }

    /**
     * The queue is created before initWorkThread because the worker starts at once and
     * synchronizes on mRequestQueue in its first schedule pass.
     */
    private RPCClient() {
        mAppSecret=getAppSecret();
        initHttpClient();
        mRequestQueue = new LinkedList<Request>();
        initWorkThread();
    }

    /**
     * Cancels queued and running work, stops the worker and waits for it, then closes the
     * connection manager. Interrupting the worker while it waits on an empty queue makes schedule
     * catch InterruptedException with no current request, so no callback fires, and the run loop
     * then sees the stop flag and exits.
     */
    void uninit() {
        cancel();
        // Priority goes from MIN_PRIORITY + 1 (2) to 5 so that the worker gets scheduled and
        // finishes quickly while this thread waits.
        mWorkThread.setPriority(mWorkThread.getPriority() + 3);
        mWorkThread.stopRequest();
        Thread.yield();
        try {
            // Blocks until the worker's current schedule pass finishes, including any listener
            // callback it is running.
            mWorkThread.join();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs only after join, so no request on the worker can still be using the connection
        // manager being closed.
        connectShutDown();
        if (mWorkThread != null)
            mWorkThread = null;
        System.gc();
    }

    private HttpParams getHttpParams() {
        HttpParams httpParameters = new BasicHttpParams();
        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
        HttpConnectionParams.setSocketBufferSize(httpParameters, SOCKET_BUFFER_SIZE);
        return httpParameters;
    }

    /**
     * Uses a ThreadSafeClientConnManager so that cancel, running on another thread, can shut down
     * the connections the worker is using. The default header Connection: Close goes on every
     * request, so a connection is not reused between calls.
     */
    private HttpClient getHttpClient(HttpParams httpParameters) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(
                "http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme(
                "https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, httpParameters);

        ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
        headers.add(new BasicHeader("Connection", "Close"));
        // "http.default-headers" is HttpClient's default-headers parameter; it takes a collection
        // of headers added to each request this client sends.
        httpClient.getParams().setParameter("http.default-headers", headers);

        return httpClient;
    }

    /**
     * Called from the constructor and again by schedule whenever mHttpClient has been set to null;
     * each call makes new params and a new connection manager.
     */
    private void initHttpClient() {
        // Connection parameters
        mHttpParameters = getHttpParams();
        mHttpClient = getHttpClient(mHttpParameters);
    }

    private void initWorkThread() {
        mWorkThread = new ScheduleThread(this);
        mWorkThread.setName("RPC thread");
        mWorkThread.setPriority(Thread.MIN_PRIORITY + 1);
        mWorkThread.start();
    }

    /**
     * Closes every connection held by the current client's manager, so a call the worker has
     * blocked on a socket ends with an exception; the client reference itself is cleared later, in
     * schedule's finally block.
     */
    private void connectShutDown() {
        synchronized (mHttpClientLock) {
            if (mHttpClient != null)
                mHttpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns the current counter and then advances it, wrapping back to 0 when it passes
     * Integer.MAX_VALUE - 15. For example, after returning MAX_VALUE - 16, the counter reaches
     * MAX_VALUE - 15, which is not past the limit, so that value is returned next; the counter
     * then becomes MAX_VALUE - 14, which is past the limit, so it resets and the following id is
     * 0. Ids are never negative.
     */
    private int generateRequestID() {
        int ret = mRequestID;
        mRequestID++;
        if (mRequestID > Integer.MAX_VALUE - 15)
            mRequestID = 0;
        return ret;
    }

    /**
     * notifyAll wakes the worker if it is blocked in schedule's wait on this same monitor.
     */
    private void addRequestQueue(Request re) {
        synchronized (mRequestQueue) {
            mRequestQueue.add(re);
            mRequestQueue.notifyAll();
        }
    }

    /**
     * Queued requests are dropped without any callback. The running request is flagged and its
     * connections are closed; the worker's finally block then reports ErrorCode.CANCEL to its
     * listener and drops the client.
     */
    public void cancel() {
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
        }
        synchronized (mCurRequestLock) {
            if (mCurrentRequest != null) {
                connectShutDown();
                mCurrentRequest.canceled = true;
            }
        }
    }

    /**
     * If the id is found in the queue, the request is removed with no callback and the method
     * returns without looking at the running request. Otherwise a matching running request is
     * cancelled as in cancel(); an unknown id does nothing.
     */
    public void cancel(int requestID) {
        synchronized (mRequestQueue) {
            Iterator<Request> it = mRequestQueue.iterator();
            while (it.hasNext()) {
                Request re = it.next();
                if (re != null && re.id == requestID) {
                    it.remove();
                    return;
                }
            }
        }

        synchronized (mCurRequestLock) {
            if (mCurrentRequest != null && mCurrentRequest.id == requestID) {
                connectShutDown();
                mCurrentRequest.canceled = true;
            }
        }
    }

    /**
     * The param is stored by reference and serialized only later, on the worker thread, so any
     * change the caller makes to it before the worker takes the request shows up in the sent body.
     * The app key is set before URLEncode runs on the param.
     */
    public int login(LoginParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);

        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.LOGIN;
        re.api = "Login";
        re.url = URL;
        re.namespace = NAME_SPACE;
        re.resClass = LoginRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * The only call that sends its api as SINA_LOGIN, so it gets the plain <req> body and its
     * reply is parsed as JSON without SAX extraction; it goes to SNS_URL.
     */
    public int sinaLogin(SinaLoginParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.SINA_LOGIN;
        re.api = SINA_LOGIN;
        re.url = SNS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = SnsLoginRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Although it uses the same response type as sinaLogin, its api differs from SINA_LOGIN, so it
     * travels in a SOAP envelope to URL.
     */
    public int QQLogin(QQLoginParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.QQ_LOGIN;
        re.api = "QQLogin";
        re.url = URL;
        re.namespace = NAME_SPACE;
        re.resClass = SnsLoginRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Sent as api "RenRenLogin" in a SOAP envelope to URL; the reply is read as SnsLoginRes, the
     * same type the other two login variants use.
     */
    public int RenrenLogin(RenrenLoginParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.RENREN_LOGIN;
        re.api = "RenRenLogin";
        re.url = URL;
        re.namespace = NAME_SPACE;
        re.resClass = SnsLoginRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Neither sets the app key nor URL-encodes; the param is serialized exactly as the caller
     * filled it.
     */
    public int getUserInfoByID(GetUserInfoByIdParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);

        re.requestCode = RequestCode.GET_USER_INFO_BY_ID;
        re.api = "GetUserInfoByID";
        re.url = URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetUserInfoByIdRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * URL-encodes the param but does not set the app key; sent to USER_URL.
     */
    public int updateUserProfile(UpdateUserProfileParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);

        param.URLEncode();
        re.requestCode = RequestCode.UPDATE_USER_PROFILE;
        re.api = "UpdateUserProfile";
        re.url = USER_URL;
        re.namespace = NAME_SPACE;
        re.resClass = UpdateUserProfileRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    public int register(RegisterParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);

        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.REGISTER_ACCOUNT;
        re.api = "RegisterAccount";
        re.url = URL;
        re.namespace = NAME_SPACE;
        re.resClass = RegisterRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    public int clientForgetPassword(ClientForgetPasswordParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.CLIENT_FORGET_PASSWORD;
        re.api = "ClientForgetPassword";
        re.url = URL;
        re.namespace = NAME_SPACE;
        re.resClass = ClientForgetPasswordRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Like getUserInfoByID, it skips both the app key and URLEncode.
     */
    public int updatePassword(UpdatePasswordParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        re.requestCode = RequestCode.UPDATE_PASSWORD;
        re.api = "UpdatePassword";
        re.url = URL;
        re.namespace = NAME_SPACE;
        re.resClass = UpdatePasswordRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Sent to FEEDBACK_URL.
     */
    public int feedBack(FeedBackParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.FEEDBACK;
        re.api = "FeedBack";
        re.url = FEEDBACK_URL;
        re.namespace = NAME_SPACE;
        re.resClass = FeedBackRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Shares MESSAGE_URL with productAd.
     */
    public int getMessageList(GetMessageParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_MESSAGE;
        re.api = "GetMessageList";
        re.url = MESSAGE_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetMessageRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * The api name sent is "ArcsoftTrack", which also sets the expected reply element to
     * ArcsoftTrackResult.
     */
    public int sendAnalytics(AnalyticsParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.SEND_ANALYTICS;
        re.api = "ArcsoftTrack";
        re.url = ANALYTICS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = AnalyticsRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Uses CHECK_UPDATE_NAME_SPACE, so both the method element's xmlns and the SOAPAction become
     * CHECK_UPDATE_NAME_SPACE + "Update".
     */
    public int checkUpdate(UpdateParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.CHECK_UPDATE;
        re.api = "Update";
        re.url = CHECK_UPDATE_URL;
        re.namespace = CHECK_UPDATE_NAME_SPACE;
        re.resClass = UpdateRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Uses the same namespace as checkUpdate but posts to PUSH_PRODUCT_URL.
     */
    public int pushProduct(PushProductParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.PUSH_PRODUCT;
        re.api = "PushProducts";
        re.url = PUSH_PRODUCT_URL;
        re.namespace = CHECK_UPDATE_NAME_SPACE;
        re.resClass = PushProductRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Posts to MESSAGE_URL with the default namespace.
     */
    public int productAd(ProductAdParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.PRODUCT_AD;
        re.api = "ProductAd";
        re.url = MESSAGE_URL;
        re.namespace = NAME_SPACE;
        re.resClass = ProductAdRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }


    /**
     * Posts to TOOLS_URL; the reply is read from the GetTopShowResult element.
     */
    public int getTopShow(GetTopShowParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_TOPSHOW;
        re.api = "GetTopShow";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetTopShowRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    public int getPhoto(GetPhotoParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_PHOTO;
        re.api = "GetPhoto";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetPhotoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    public int votePhoto(VotePhotoParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.VOTE_PHOTO;
        re.api = "VotePhoto";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = VotePhotoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    public int getMyPhoto(GetMyPhotoParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_MYPHOTO;
        re.api = "GetMyPhoto";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetMyPhotoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * The bytes are Base64-encoded right away with DEFAULT flags, which break lines every 76
     * characters; the text is embedded in the <bytes> element as it is. An empty array encodes to
     * an empty string, and getRequestBody then leaves the <bytes> element out.
     */
    public int uploadMZLadyInfo(UploadMZLadyInfoParam param, OnRequestListener l, byte[] uploadContent) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.UPLOAD_MZLADYINFO;
        re.api = "UploadMZLadyInfo";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = UploadMZLadyInfoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.uploadContent=Base64.encodeToString(uploadContent, Base64.DEFAULT);
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Like uploadMZLadyInfo, it takes bytes that are sent Base64-encoded in the <bytes> element.
     */
    public int deletePhoto(DeletePhotoParam param, OnRequestListener l, byte[] uploadContent) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.DELETE_PHOTO;
        re.api = "DeletePhoto";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = DeletePhotoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.uploadContent=Base64.encodeToString(uploadContent, Base64.DEFAULT);
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Posts to UPDATE_TOKEN_URL, the same endpoint as updateDeviceToken.
     */
    public int productAd2(ProductAd2Param param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.PRODUCT_AD2;
        re.api = "ProductAd2";
        re.url = UPDATE_TOKEN_URL;
        re.namespace = NAME_SPACE;
        re.resClass = ProductAd2Res.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    public int updateDeviceToken(UpdateDeviceTokenParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.UPDATE_DEVICE_TOKEN;
        re.api = "UpdateDeviceToken";
        re.url = UPDATE_TOKEN_URL;
        re.namespace = NAME_SPACE;
        re.resClass = UpdateDeviceTokenRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    /**
     * Posts to TOOLS_URL; the reply is read from the GetHotPhotoResult element.
     */
    public int getHotPhoto(GetHotPhotoParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_HOT_PHOTO;
        re.api = "GetHotPhoto";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetHotPhotoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }

    public int getPhotoByID(GetPhotoByIDParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_PHOTO_BY_ID;
        re.api = "GetPhotoByID";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetPhotoByIDRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    public int getLotteryInfo(GetLotteryInfoParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_LOTTERY_INFO;
        re.api = "GetLotteryInfo";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetLotteryInfoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Sets requestCode before touching the param; the order does not affect anything, because the
     * request is queued only at the end.
     */
    public int lotteryDraw(LotteryDrawParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        re.requestCode = RequestCode.LOTTERY_DRAW;
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.api = "LotteryDraw";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = LotteryDrawRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    public int updateLotteryDraw(UpdateLotteryDrawParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        re.requestCode = RequestCode.UPDATE_LOTTERY_DRAW;
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.api = "UpdateLotteryDraw";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = UpdateLotteryDrawRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Sends api "DynamicAd", so the reply is read from the DynamicAdResult element.
     */
    public int daynamicAd(DynamicAdParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        re.requestCode = RequestCode.DYNAMIC_AD;
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.api = "DynamicAd";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = DynamicAdRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Posts to TOOLS_URL with AdminDeletePhotoRes as the target type, which schedule then casts to
     * CommonRes.
     */
    public int adminDeletePhoto(AdminDeletePhotoParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        re.requestCode = RequestCode.ADMIN_DELETE_PHOTO;
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.api = "AdminDeletePhoto";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = AdminDeletePhotoRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Its request code is GET_PHOTO_PK_RESULT, so listeners match replies on that code, not on a
     * name that mirrors the api.
     */
    public int getPhotoPKValue(GetPhotoPKValueParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.GET_PHOTO_PK_RESULT;
        re.api = "GetPhotoPKValue";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = GetPhotoPKValueRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Posts to TOOLS_URL; the reply is read from the PhotoPKResult element.
     */
    public int photoPK(PhotoPKParam param, OnRequestListener l) {
        int id = generateRequestID();
        Request re = new Request(id);
        param.setAppkey(mAppKey);
        param.URLEncode();
        re.requestCode = RequestCode.PHOTO_PK;
        re.api = "PhotoPK";
        re.url = TOOLS_URL;
        re.namespace = NAME_SPACE;
        re.resClass = PhotoPKRes.class;
        re.isGet = false;
        re.requestBody = param;
        re.l = l;
        addRequestQueue(re);

        return id;
    }
    /**
     * Plain concatenation, so the namespace has to end with a slash; checkUpdate gives
     * CHECK_UPDATE_NAME_SPACE + "Update".
     */
    private String getSOAPAction(Request re) {
        return re.namespace + re.api;
    }
    
    /**
     * Both branches put the same RequestJson content in; only the wrapper differs. The SINA_LOGIN
     * api gets a bare <req> root, and every other api gets a SOAP 1.1 envelope whose body element
     * is named after the api.
     */
    private String getRequestBody(Request re){
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
        if (re.api.equals(SINA_LOGIN)){
            request += "<req>\r\n";
            String requestJson = mGson.toJson(re.requestBody);
            // Strips the outer braces so a sign field can be appended: {"a":1} becomes "a":1, then
            // "a":1,"sign":"<md5>", which is wrapped back into braces below.
            String RequestJson = requestJson.substring(1, requestJson.length() - 1);
            String sign=null;
            try {
                // The hash covers the full JSON with its braces, followed by the secret, so the
                // server has to rebuild that exact string without the sign field to check it.
                // UTF-8 is always supported, so the catch is not expected to run.
                sign = FileMD5.getMD5((requestJson+mAppSecret).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            RequestJson = RequestJson + ",\"sign\":\"" + sign + "\"";

            request += "<RequestJson>{" + RequestJson + "}</RequestJson>\r\n";
            // The <bytes> element is added only when there is non-empty upload text.
            if(re.uploadContent!=null&&re.uploadContent.length()>0){
                request+="<bytes>" + re.uploadContent + "</bytes>";
            }
            request += "</req>\r\n";
        }else{
            request += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n";
            request += "<soap:Body>\r\n";
            // The api name doubles as the element name, and the namespace becomes its default
            // xmlns, so it matches the SOAPAction header sent with it.
            request += "<" + re.api + " xmlns=\"" + re.namespace + "\">\r\n";
            String requestJson = mGson.toJson(re.requestBody);
            String RequestJson = requestJson.substring(1, requestJson.length() - 1);

            String sign=null;
            try {
                sign = FileMD5.getMD5((requestJson+mAppSecret).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            RequestJson = RequestJson + ",\"sign\":\"" + sign + "\"";
            request += "<RequestJson>{" + RequestJson + "}</RequestJson>\r\n";
            if(re.uploadContent!=null&&re.uploadContent.length()>0){
                request+="<bytes>" + re.uploadContent + "</bytes>";
            }
            request += "</" + re.api + ">\r\n";
            request += "</soap:Body>\r\n";
            request += "</soap:Envelope>\r\n";
        }
        return request;

    }
    /**
     * Namespace-aware parsing fills localName, which SAXShareHandler matches against. Any parse
     * error is logged, and whatever the handler captured is still returned, which is null if the
     * Result element never closed.
     */
    private String getResponse(Request re, String strReponse) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXShareHandler saxHandler = new SAXShareHandler(re.api);
        try {
            XMLReader xr = spf.newSAXParser().getXMLReader();
            // Do not resolve external entities; ignore parsers that lack these features
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            // The handler only listens; the text of the <api>Result element comes out through
            // getResponse after parse returns.
            xr.setContentHandler(saxHandler);
            StringReader sr = new StringReader(strReponse);
            InputSource is = new InputSource(sr);
            xr.parse(is);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return saxHandler.getResponse();

    }

    /**
     * One pass of the worker: wait for a request, send it, parse the reply, call the listener,
     * then clean up. errCode starts as UNKNOWN_ERROR and keeps that value whenever no later step
     * sets it, for example when the reply has no Result element or Gson returns null.
     */
    private void schedule() {
        Request re = null;
        int errCode = ErrorCode.UNKNOWN_ERROR;
        Object obj = null;

        try {
            synchronized (mRequestQueue) {
                // The loop re-checks after every wake-up, so a cancel that clears the queue after
                // a notify sends the worker back to waiting.
                while (mRequestQueue.isEmpty()) {
                    mRequestQueue.wait();
                }

                // The current-request lock is taken while the queue lock is still held, so no
                // moment exists when a request has left the queue but is not yet visible to
                // cancel.
                synchronized (mCurRequestLock) {
                    mCurrentRequest = null;
                    mCurrentRequest = mRequestQueue.poll();
                    // If poll does give null, the return still runs the finally block, which sees
                    // re as null and makes no callback.
                    if (mCurrentRequest == null) {
                        return;
                    }
                    re = mCurrentRequest;
                }
            }
            errCode = ErrorCode.UNKNOWN_ERROR;

            synchronized (mHttpClientLock) {
                // Rebuilds the client dropped by an earlier cancel or failure before this request
                // uses it.
                if (mHttpClient == null) {
                    initHttpClient();
                }
            }
            // A local copy, so the finally block setting the field to null does not affect the
            // request already running.
            HttpClient httpClient = mHttpClient;

            // The setting show.server (a base URL) sends every call there, keeping the URL's path.
            String server = System.getProperty("show.server");
            // The base is joined directly to a path that starts with "/", so a base ending in a
            // slash produces a double slash.
            String url = server == null ? re.url : server + java.net.URI.create(re.url).getPath();

            HttpRequestBase httpRequest;
            // No call method in this class sets isGet, so every request goes out as a POST with
            // the XML body.
            if (re.isGet) {
                httpRequest = new HttpGet(url);
            }
            else {
                httpRequest = new HttpPost(url);

                String request = getRequestBody(re);
                StringEntity se = new StringEntity(request, "UTF-8");
                se.setContentType("text/xml");
                ((HttpPost)httpRequest).setEntity(se);
            }

            Log.d(re.api, "executing request " + httpRequest.getURI());
            // These headers are sent for every api, including SINA_LOGIN with its non-SOAP body;
            // setHeader replaces any Content-type already on the request.
            httpRequest.setHeader("Content-type", "text/xml; charset=utf-8");
            httpRequest.setHeader("SOAPAction", getSOAPAction(re));

            // BasicResponseHandler returns the body as a string for statuses below 300 and throws
            // HttpResponseException otherwise, which maps to SERVER_EXCEPTION below.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String strReponse = httpClient.execute(httpRequest, responseHandler);
            Log.d(re.api, strReponse);
            if (strReponse != null) {
                String resJson;
                if (re.api.equals(SINA_LOGIN)) {
                    resJson = strReponse;
                } else {
                    resJson = getResponse(re, strReponse);
                }

                if (resJson != null) {
                    // Non-JSON text throws JsonParseException, caught below with errCode left at
                    // UNKNOWN_ERROR; an empty string makes Gson return null, with the same code.
                    obj = mGson.fromJson(resJson, re.resClass);
                    if (obj != null) {
                        ((CommonRes)obj).URLDecode();
                        // On success the listener gets the server's own result code rather than an
                        // ErrorCode value.
                        errCode = ((CommonRes)obj).getResCode();

                    }
                }
            }
        }
        catch (ConnectTimeoutException e) {
            e.printStackTrace();
            errCode = ErrorCode.NETWORK_TIMEOUT;
        }
        catch (HttpResponseException e) {
            e.printStackTrace();
            errCode = ErrorCode.SERVER_EXCEPTION;
        }
        catch (IOException e) {
            e.printStackTrace();
            errCode = ErrorCode.NETWORK_ERROR;
        }
        catch(IllegalStateException e) {
            e.printStackTrace();
            errCode = ErrorCode.SYSTEM_ERROR;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            errCode = ErrorCode.SYSTEM_ERROR;
        }
        catch (JsonParseException e) {
            e.printStackTrace();
        }
        finally {
            synchronized (mHttpClientLock) {
                // A cancel overrides every other outcome, even a reply that parsed: the listener
                // gets CANCEL along with whatever obj holds.
                if (re != null && re.canceled) {
                    mHttpClient = null;
                    errCode = ErrorCode.CANCEL;
                }
            }
            // The listener runs on the worker thread with no lock held, so it can call cancel or
            // queue new requests without deadlocking, but a slow listener delays every queued
            // request.
            if (re != null && re.l != null) {
                re.l.onRequest(errCode, re.requestCode, re.id, obj);
            }

            // mCurrentRequest is cleared only after the callback, so a cancel(id) issued during
            // the callback still finds this request, flags it and closes connections. The locks
            // are taken current-request first, then client, the same order that cancel uses
            // through connectShutDown.
            synchronized (mCurRequestLock) {
                synchronized (mHttpClientLock) {
                    // drop the client after a cancel or a connection failure
                    if ((re != null && re.canceled) || errCode == ErrorCode.NETWORK_ERROR
                            || errCode == ErrorCode.NETWORK_TIMEOUT || errCode == ErrorCode.SERVER_EXCEPTION
                            || errCode == ErrorCode.SYSTEM_ERROR) {
                        mHttpClient = null;
                    }
                }
                mCurrentRequest = null;
            }
        }
    }

    /**
     * Keeps calling schedule until stopRequest is called; each call handles at most one request.
     */
    private static final class ScheduleThread extends Thread {

        RPCClient mRPCClient;
        /**
         * volatile because uninit writes the flag on another thread, and the run loop has to see
         * that write.
         */
        private volatile boolean mstopRequested;

        public ScheduleThread(RPCClient api) {
            mRPCClient = api;
            mstopRequested = false;
        }

        @Override
        public void run() {
            while (!mstopRequested) {
                mRPCClient.schedule();
            }
        }

        /**
         * The flag alone would leave the worker blocked in wait on an empty queue; interrupt wakes
         * it so the loop can exit.
         */
        public void stopRequest() {
            mstopRequested = true;
            interrupt();
        }
    }

    /**
     * Captures the text inside the element whose local name equals api + "Result", ignoring case.
     * If that element appears more than once, the text of the last one closed is kept.
     */
    private static class SAXShareHandler extends DefaultHandler {

        private String mResponse;
        private boolean mInTag = false;
        private String mTag;
        private StringBuilder mBuilder;

        public SAXShareHandler(String api) {
            // For example, api "GetPhoto" looks for GetPhotoResult.
            mTag = api + "Result";
            mResponse = null;
            mBuilder = null;
        }

        public String getResponse() {
            return mResponse;
        }

        @Override
        public void startDocument() throws SAXException {

        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) throws SAXException {
            super.startElement(namespaceURI, localName, qName, atts);
            // Relies on localName, which is filled only because getResponse makes the parser
            // namespace-aware.
            if (localName.equalsIgnoreCase(mTag)) {
                mBuilder = new StringBuilder();
                mInTag = true;
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            // mBuilder is non-null here because the matching startElement created it.
            if (localName.equalsIgnoreCase(mTag)) {
                mInTag = false;
                mResponse = mBuilder.toString();
                mBuilder = null;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) {
            try {
                super.characters(ch, start, length);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            if (mInTag) {
                mBuilder.append(ch, start, length);
            }
        }
    }

    /**
     * URLEncode
     * @param str 需要URLEncode的网址链接
     */
    public static String URLEncode(String str){
        // Uses form encoding, so a space becomes "+": "a b&c" becomes "a+b%26c". A null input is
        // returned as null.
        String url = str;
        if (url != null) {
                url = new String(str);
                try {
                    url = java.net.URLEncoder.encode(url,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
        }
        return url;
    }

    /**
     * URLDecode
     * @param str 已经由URLEncode加密的网址链接
     */
    public static String URLDecode(String str){
        // Reverses URLEncode: "a+b%26c" becomes "a b&c", and null stays null. A broken percent
        // sequence throws IllegalArgumentException, which this method does not catch.
        String url = null;
        if (str != null) {
                try {
                    url = java.net.URLDecoder.decode(str,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
        }
        return url;

    }
}
