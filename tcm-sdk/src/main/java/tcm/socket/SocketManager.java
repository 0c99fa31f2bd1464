/*
 * Keeps one push connection per process. It picks a server IP from a list that is fetched over
 * HTTPS or read from preferences, opens an OkHttp WebSocket whose custom DNS maps the service host
 * to that IP, and turns socket events into broadcasts limited to the host app's package. start()
 * first checks the open_tcm preference, then isIpReady() fills ip, then socketConnect() builds the
 * socket; init() sets up mClient and mRequest and is called lazily whenever they are null.
 * Incoming text frames are parsed as MessageBean, broadcast once per msgId, acked over the same
 * socket and recorded in preferences. Closes and matching failures loop back through reConnect()
 * while retryCount, reset on each open, stays below five.
 */
package tcm.socket;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.bean.AckBean;
import com.transsion.api.tcm.bean.MessageBean;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

import app.tcm.support.AppInfo;
import app.tcm.support.AdIdHelper;
import app.tcm.support.IpAddressParser;
import app.tcm.support.TcmLogger;
import app.tcm.support.ConnectionMetrics;
import app.tcm.support.NetworkUtils;
import app.tcm.support.PrefsManager;
import app.tcm.support.AppContext;
import app.tcm.support.HostConfig;

public class SocketManager {
    /**
     * Published through a volatile field so the double-checked lock in getInstance() never hands
     * out a half-built object; closeFunction() sets it back to null.
     */
    private static volatile SocketManager instance;
    private Gson mGson;
    /**
     * True only between onOpen and the next close, failure or destroy() of the current socket;
     * sendAck() refuses to send while it is false.
     */
    private AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Set when socketConnect() starts a handshake and cleared by open, close, failure or
     * destroy(); while it is true, reConnect() does nothing.
     */
    private AtomicBoolean socketConnenting = new AtomicBoolean(false);

    /**
     * Counts reconnects since the last onOpen; onClosed and onFailure share it and stop retrying
     * once it reaches 5.
     */
    private int retryCount = 0;

    /**
     * Only callbacks from the socket held here may change state; callbacks from any other socket
     * only broadcast.
     */
    private volatile WebSocket mWebSocket;
    /**
     * Chosen by getIp() and read by the DNS override on OkHttp's connect thread; while it is empty
     * or null, lookups go to system DNS.
     */
    private String ip;
    private Request mRequest;
    private OkHttpClient mClient;

    public static SocketManager getInstance(){
        if(instance == null){
            synchronized (SocketManager.class) {
                if(instance == null){
                    instance = new SocketManager();
                }
            }
        }
        return instance;
    }

    private SocketManager(){
        mGson = new Gson();
    }

    // The IP list is refreshed from the server at most every four hours
    private boolean needSync(){
        return System.currentTimeMillis() - PrefsManager.getInstance().getLong("last_sync_time") > 14400000L;
    }

    /**
     * In-memory copy of the server list; getIp() reloads it from the preference keyed by the work
     * mode name plus iplist only when it is null or empty.
     */
    private List<String> ipList;

    /**
     * Returns false when neither memory nor the cache yields an entry, including when the cached
     * JSON fails to parse. Otherwise it stores one entry in ip. With three entries, nextInt(3)
     * gives 0, 1 or 2, so each connect may reach a different server.
     */
    private boolean getIp(){
        if(ipList == null || ipList.size() == 0){
            String ipListString = PrefsManager.getInstance().getString(TcmSdk.getWorkMode().name() + "iplist");
            if(!TextUtils.isEmpty(ipListString)){
                try{
                    JSONArray jsonArray = new JSONArray(ipListString);
                    if(jsonArray.length() > 0){
                        ipList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ipList.add(jsonArray.getString(i));
                        }
                        TcmLogger.d("get ip list cache");
                    }
                }catch (Exception exception){
                    TcmLogger.e(exception);
                }
            }
        }

        if(ipList == null || ipList.size() == 0){
            return false;
        }else if(ipList.size() == 1){
            ip = ipList.get(0);
            return true;
        }else{
            int index = new Random().nextInt(ipList.size());
            TcmLogger.d("ip index" + index);
            ip = ipList.get(index);
            return true;
        }
    }

    /**
     * Frames with empty data or a msgId of zero or below are dropped without an ack. The order
     * matters: transmitMessage() checks the handled list before setMessageHandled() adds the id,
     * so the first copy is broadcast and a repeat is only acked. Parse errors are logged and
     * swallowed here.
     */
    private void handleMessage(String content){
        try{
            if(TextUtils.isEmpty(content)){
                return;
            }
            MessageBean messageBean = mGson.fromJson(content,MessageBean.class);
            if(messageBean != null && !TextUtils.isEmpty(messageBean.data) && messageBean.msgId > 0){
                transmitMessage(messageBean);
                sendAck(messageBean);
                setMessageHandled(messageBean.msgId);
            }
        }catch (Exception e){
            TcmLogger.e("handleMessage Exception" + e.toString());
        }
    }

    private boolean getIsMessageHandled(long messageId){
        String ids = PrefsManager.getInstance().getString("TCM_KEY_MESSAGEIDS");
        if(TextUtils.isEmpty(ids)){
            return false;
        }
        TcmLogger.d("contains " + containsId(ids, messageId));
        return containsId(ids, messageId);
    }

    // Each stored id follows a space, so only a whole id matches.
    private static boolean containsId(String ids, long messageId){
        // Example: with ids " 12 345" and id 34, the test string " 12 345 " has no " 34 ", while
        // id 345 matches.
        return (ids + " ").contains(" " + messageId + " ");
    }

    // Handled message ids are kept as a space separated string; the older half is dropped once it grows past 512 chars
    private void setMessageHandled(long messageId){
        String ids = PrefsManager.getInstance().getString("TCM_KEY_MESSAGEIDS");
        if(containsId(ids, messageId)){
            return;
        }
        String newString = ids + " " + messageId;
        // Example: a 530-char string keeps its last 274 chars. The cut can land inside an id; that
        // fragment has no space before it, so containsId() will not match it.
        if(newString.length() > 512){
            newString = newString.substring(256);
        }
        PrefsManager.getInstance().saveString("TCM_KEY_MESSAGEIDS",newString);
    }

    /**
     * Type 0 is success, 1 is failure with a reason, and 2 is a remote close; each also reports to
     * ConnectionMetrics. Any other type sends the bare Intent from the first line. setPackage
     * limits delivery to receivers in the host app's package.
     */
    private void sendConnectionCallback(int type,String reason){
        Intent intent_status = new Intent();
        if(type == 0){
            intent_status = new Intent("TCM_CONNECTION_SUCCESS");
            ConnectionMetrics.trackConnect(true,"success");
        }else if(type == 1){
            intent_status = new Intent("TCM_CONNECTION_FAIL");
            intent_status.putExtra("TCM_FAIL_REASON",reason);
            ConnectionMetrics.trackConnect(false,reason);
        }else if(type == 2){
            intent_status = new Intent("TCM_CONNECTION_CLOSE");
            intent_status.putExtra("TCM_FAIL_REASON",reason);
            ConnectionMetrics.trackConnect(false,"closed by remote");
        }
        try{
            intent_status.setPackage(AppContext.getContext().getPackageName());
            AppContext.getContext().sendBroadcast(intent_status);
        }catch (Exception exception){
            TcmLogger.e("sendConnectionCallback Exception" + exception.toString());
        }
    }

    private void transmitMessage(MessageBean messageBean){
        // A duplicate is still counted through trackMessage(true, ...) but is not broadcast.
        if(getIsMessageHandled(messageBean.msgId)){
            ConnectionMetrics.trackMessage(true,messageBean.data);
            TcmLogger.e("transmitMessage terminated" + messageBean.msgId + "is already handled");
        }else{
            ConnectionMetrics.trackMessage(false,messageBean.data);
            try{
                Intent intent = new Intent("TCM_RECEIVER_ACTION_MESSAGE");
                intent.putExtra("TCM_RECEIVER_MESSAGE_ID", messageBean.msgId);
                intent.putExtra("TCM_RECEIVER_MESSAGE_DATA", messageBean.data);
                intent.setPackage(AppContext.getContext().getPackageName());
                AppContext.getContext().sendBroadcast(intent);
            }catch (Exception e){
                TcmLogger.e("transmitMessage Exception" + e.toString());
            }
        }
    }

    private void sendAck(MessageBean messageBean){
        TcmLogger.e("sendAck");
        // Without an open current socket the ack is dropped, and nothing queues it for later.
        if(!isConnected.get()){
            return;
        }
        if(mWebSocket == null){
            return;
        }
        AckBean ackBean = new AckBean();
        ackBean.id = messageBean.id;
        ackBean.msgId = messageBean.msgId;
        String result = mGson.toJson(ackBean);
        if(TextUtils.isEmpty(result)){
            return;
        }
        mWebSocket.send(result);
        TcmLogger.e("sendAck success");
        ConnectionMetrics.trackAck(messageBean.msgId);
    }

    /**
     * Builds the shared client and the upgrade request but opens nothing. The 5-minute ping lets
     * OkHttp detect a dead link, which reaches onFailure as a missed pong.
     * retryOnConnectionFailure(false) leaves reconnecting to the listener.
     */
    public void init(){
        String url = "wss://" + HostConfig.getWebSocketHost() + "/websocket";
        TcmLogger.d("wbSocketUrl is:" + url);
        mClient = new OkHttpClient.Builder()
                .pingInterval(5L, TimeUnit.MINUTES)
                .connectTimeout(60L, TimeUnit.SECONDS)
                .dns(new Dns() {
                    // Resolves the service host to the IP picked from the server list
                    @NotNull
                    @Override
                    public List<InetAddress> lookup(@NotNull String hostname) throws UnknownHostException {
                        // Applies only when the configured host is written as name:port, hostname
                        // is its name part, and ip is set. For example, with host "h:443",
                        // lookup("h") returns just the chosen address. Any other name goes to
                        // system DNS.
                        if (HostConfig.getWebSocketHost().startsWith(hostname + ":") && !TextUtils.isEmpty(ip)) {
                            TcmLogger.d("connect ip is:" + ip);
                            List<InetAddress> ips = new ArrayList<>();
                            ips.add(InetAddress.getByAddress(hostname, IpAddressParser.textToNumericFormatV4(ip)));
                            return ips;
                        } else {
                            return Dns.SYSTEM.lookup(hostname);
                        }
                    }
                })
                .retryOnConnectionFailure(false)
                .build();
        String userId;
        String appId = PrefsManager.getInstance().getString("app_id");
        // The device id from TcmSdk is preferred; the advertising id is the fallback when it is
        // empty.
        if(TextUtils.isEmpty(TcmSdk.getDeviceId())){
            userId = AdIdHelper.getGAId();
        }else{
            userId = TcmSdk.getDeviceId();
        }
        TcmLogger.d("userId is:" + userId);
        // Headers are fixed when init() runs, so a later change of device id or app id takes
        // effect only after mRequest is rebuilt.
        mRequest = new Request.Builder()
                .url(url)
                .addHeader("x-ims-id", userId)
                .addHeader("x-ims-appid", appId)
                .addHeader("x-ims-meta-brand", Build.BRAND)
                .addHeader("x-ims-meta-model", Build.MODEL)
                .addHeader("x-ims-meta-channel", "")
                .addHeader("x-ims-meta-appversion", String.valueOf(AppInfo.getVersionCode()))
                .addHeader("x-ims-meta-sdkversion", "1.0.1.03")
                .addHeader("x-ims-meta-mcc", String.valueOf(AdIdHelper.getMCC()))
                .build();
    }

    public boolean isConnected(){
        return isConnected.get();
    }

    /**
     * Blocks the calling thread, because call.execute() is synchronous. A fresh cache skips the
     * network. A successful fetch replaces ipList and stamps last_sync_time. A non-2xx reply or a
     * null body returns false at once without using the old list, while an exception falls through
     * to getIp() and whatever list is in memory or cache.
     */
    public boolean isIpReady(){
        TcmLogger.d("getIp");
        if(!needSync() && getIp()){
            return true;
        }
        if(mClient == null){
            init();
        }
        String userId;
        if(TextUtils.isEmpty(TcmSdk.getDeviceId())){
            userId = AdIdHelper.getGAId();
        }else{
            userId = TcmSdk.getDeviceId();
        }

        Request request = new Request.Builder()
                .url("https://" + HostConfig.getHost() + "/tcm/api/v1/address/list")
                .addHeader("x-ims-id", userId)
                .build();

        Call call = mClient.newCall(request);
        try{
            TcmLogger.d("excute call");
            Response response = call.execute();
            TcmLogger.d(response.code());
            if(response.isSuccessful()){
                if(response.body() == null){
                    return false;
                }
                String result = response.body().string();
                JSONArray jsonArray = new JSONArray(result);
                if(jsonArray.length() > 0){
                    ipList = new ArrayList<>();
                    // Entries come as "ip:port"; only the ip part is kept
                    for(int i = 0; i < jsonArray.length(); i++){
                        ipList.add(jsonArray.getString(i).substring(0, jsonArray.getString(i).indexOf(":")));
                    }
                    TcmLogger.d("get ip list success" + ipList.toString());
                    // The cache key carries the work mode name, so each mode keeps its own list.
                    PrefsManager.getInstance().saveString(TcmSdk.getWorkMode().name() + "iplist", ipList.toString());
                    PrefsManager.getInstance().saveLong("last_sync_time", System.currentTimeMillis());
                }
            }else{
                response.close();
                return false;
            }
        }catch (Exception exception){
            TcmLogger.e(exception);
        }
        return getIp();
    }

    /**
     * Does nothing while the open_tcm preference is false. A missing IP is reported as a failure
     * broadcast rather than retried.
     */
    public void start(){
        if(!PrefsManager.getInstance().getBoolean("open_tcm")){
            TcmLogger.d("tcm switch is closed");
            return;
        }
        if(isIpReady()){
            socketConnect();
        }else{
            sendConnectionCallback(1,"no valid ip");
        }
    }

    /**
     * Replaces mWebSocket with a new socket without closing the old one; from then on, the old
     * socket's callbacks fail the identity checks below.
     */
    public void socketConnect(){
        TcmLogger.d("socketConnect");
        if(mClient == null || mRequest == null){
            init();
        }
        socketConnenting.set(true);
        mWebSocket = mClient.newWebSocket(mRequest, new WebSocketListener() {
            @Override
            public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
                TcmLogger.d("onOpen" + response.toString());
                super.onOpen(webSocket, response);
                // A socket that destroy() has let go only reports to the app; the state belongs to
                // the current one. The same holds in the callbacks below.
                if(webSocket != mWebSocket){
                    sendConnectionCallback(0,"");
                    return;
                }
                isConnected.set(true);
                socketConnenting.set(false);
                // A good connection earns a fresh retry budget.
                retryCount = 0;
                sendConnectionCallback(0,"");
            }

            @Override
            public void onClosing(@NotNull WebSocket webSocket, final int code, @NotNull final String reason) {
                TcmLogger.d("onClosing" + reason);
                super.onClosing(webSocket, code, reason);
                if(webSocket != mWebSocket){
                    return;
                }
                isConnected.set(false);
                socketConnenting.set(false);
                if(mWebSocket != null){
                    try{
                        // Answers the peer's close frame with the normal code 1000 so OkHttp can
                        // finish the close handshake and call onClosed.
                        mWebSocket.close(1000, "close by client");
                    }catch (Exception e){
                        TcmLogger.e("close socket exception" + e.toString());
                    }
                }
            }

            @Override
            public void onClosed(@NotNull WebSocket webSocket, final int code, @NotNull final String reason) {
                TcmLogger.d("onClosed" + reason);
                super.onClosed(webSocket, code, reason);
                if(webSocket != mWebSocket){
                    sendConnectionCallback(2,reason);
                    return;
                }
                isConnected.set(false);
                socketConnenting.set(false);
                sendConnectionCallback(2,reason);
                if(NetworkUtils.isNetworkConnected(AppContext.getContext())){
                    // The retry happens only while the device reports a network and fewer than 5
                    // retries have been counted since the last open. Passing true keeps the count
                    // across retries.
                    if(retryCount < 5){
                        TcmLogger.d(" try reconnect");
                        retryCount++;
                        reConnect(true);
                    }
                }

            }

            @Override
            public void onFailure(@NotNull WebSocket webSocket, @NotNull final Throwable t, @Nullable Response response) {
                TcmLogger.d("onFailure" + t.toString());
                super.onFailure(webSocket, t, response);
                if(webSocket != mWebSocket){
                    sendConnectionCallback(1,t.toString());
                    return;
                }
                isConnected.set(false);
                socketConnenting.set(false);
                // destroy() clears mWebSocket, so the reconnect below builds a fresh socket and
                // any later callbacks from this one are ignored. The flags are cleared first so
                // that the guard in reConnect() lets it run.
                destroy();
                // Only transient network errors trigger a reconnect
                if(t.toString().contains("didn't receive pong") ||
                        t.toString().contains("EOFException") ||
                        t.toString().contains("Bye") ||
                        t.toString().contains("connection abort") ||
                        t.toString().contains("reset by peer") ||
                        t.toString().contains("timeout") ||
                        t.toString().contains("timed out")){
                    if(NetworkUtils.isNetworkConnected(AppContext.getContext())){
                        if(retryCount < 5){
                            TcmLogger.d(" try reconnect");
                            // Here the count rises after reConnect() returns, whereas onClosed
                            // raises it before. Because start() blocks on the IP fetch, the
                            // increment waits for that fetch.
                            reConnect(true);
                            retryCount++;
                        }
                    }
                }
                // The failure broadcast goes out after any reconnect attempt has been started.
                sendConnectionCallback(1,t.toString());
            }

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull final String text) {
                super.onMessage(webSocket,text);
                TcmLogger.d("onMessage" + text);
                // Runs on OkHttp's reader thread, so handleMessage() broadcasts and acks before
                // the next frame is read.
                handleMessage(text);
            }

            @Override
            public void onMessage(@NotNull WebSocket webSocket, @NotNull final ByteString bytes) {
                // Binary frames are only logged; no broadcast or ack follows.
                TcmLogger.d("onMessage bytes"+bytes.toString());
                super.onMessage(webSocket, bytes);
            }
        });
    }

    public void destroy(){
        if(mWebSocket != null){
            try{
                mWebSocket.close(1000, "close by client");
                // The field is cleared only when close did not throw. The socket let go no longer
                // counts as connected or connecting.
                mWebSocket = null;
                isConnected.set(false);
                socketConnenting.set(false);
            }catch (Exception e){
                TcmLogger.e("close socket exception" + e.toString());
            }
        }
    }

    /**
     * After this, getInstance() builds a new manager with no client, no request and a zero retry
     * count, while callers holding the old reference keep using the old one.
     */
    public void closeFunction(){
        destroy();
        instance=null;
    }

    /**
     * Ignored while a handshake is in progress. With keepCount false, retryCount is reset after
     * start() returns, so an outside caller gets a full budget of five retries. Listener callbacks
     * pass true so that their count keeps growing.
     */
    public void reConnect(boolean keepCount){
        if(!socketConnenting.get()){
            TcmLogger.d("reConnect start");
            destroy();
            start();
            if(!keepCount){
                retryCount = 0;
            }
        }
    }
}
