/*
 * Collects key/value triggers and, on each IntervalExecutor run, sends the whole batch as one HTTP
 * GET, with any added header parameters and optionally the screen orientation, date and time,
 * either in the query or as headers. In MYRTMODE the query string is URL-encoded and appended to a
 * fixed base built from mAqId and the device's Android ID; in the other mode the query goes
 * straight to mDomainName. A failed batch is stored in the executor's resend queue as its URL with
 * resendStatus switched on, keyed by date and time, and the pending header parameters are
 * snapshotted under the same key. Runs with no new triggers resend the oldest stored URL with its
 * matching headers, and maxCount bounds that queue.
 */
package com.dorsarix.myrt.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Time;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends posted triggers (key/value pairs) to the tracking server at a fixed interval,
 * keeping failed requests in a queue so they can be resent later.
 */
public class MyrtDataSender {
    public static final int MYRTMODE = 0;
    public static final int POCKETCAPTUREMODE = 1;
    /**
     * Same value as POCKETCAPTUREMODE; any mode other than MYRTMODE takes the second URL branch.
     */
    public static final int PACKETCAPTUREMODE = POCKETCAPTUREMODE;
    private static final String REQUEST_URL_BASE = "http://t7.analytics.example/cgi-bin/asp/tagx/h/";
    private String mRequestUrl;
    private String mTriggerUrlBase;
    private static final String TAG = "AqActionTracker";

    private Context mContext;
    private String mAqId;
    private String mDomainName;
    private String mUid;
    private String mAppName;

    private IntervalExecutor<KeyValue> mExecutor;

    private boolean encodingFlag = false;
    /**
     * Upper bound on stored failed requests; once reached, failed batches are dropped along with
     * their pending header parameters.
     */
    private int maxCount = 100;
    private String userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; ja-jp; " + Build.MODEL + " Build/CDB72) AppleWebKit/528.5+ (KHTML, like Gecko) Version/4.0";

    private boolean isIntoHeaderFlag = false;
    private boolean isAddAppStatus = true;

    // add queue to keep data when fail to send request to server
    private ConcurrentLinkedQueue<KeyValue> httpHeaderParam = new ConcurrentLinkedQueue<KeyValue>();
    /**
     * Each entry pairs a stored failed URL's date-time key with a copy of the header parameters
     * that were pending when it failed.
     */
    private ConcurrentLinkedQueue<KeyObject> httpHeaderParamSend = new ConcurrentLinkedQueue<KeyObject>();
    private int sendMode = MYRTMODE;

    public int getSendMode() {
        return sendMode;
    }

    /** 
     * @param sendMode
     * {@link #MYRTMODE} or {@link #POCKETCAPTUREMODE};
     * {@link #POCKETCAPTUREMODE} is equivalent to {@link #PACKETCAPTUREMODE}
     */    
    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }

    static class KeyValue {
        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public String value;
    }

    static class KeyIntValue {
        public KeyIntValue(String key, int value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public int value;
    }

    static class KeyObject {
        public KeyObject(String key, ConcurrentLinkedQueue<KeyValue> value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public ConcurrentLinkedQueue<KeyValue> value;
    }

    public ConcurrentLinkedQueue<KeyObject> getHeaderParamSend() {
        return httpHeaderParamSend;
    }

    public synchronized void addParamInfoHeader(String key, String value) {
        httpHeaderParam.offer(new KeyValue(key, value));
    }

    public ConcurrentLinkedQueue<KeyValue> getHeaderParam() {
        return httpHeaderParam;
    }

    /** 
     * @param isIntoHeader
     * true to send the app status in request headers instead of the URL
     */    
    public void enableAppStatus(boolean isIntoHeader) {
        isIntoHeaderFlag = isIntoHeader;
        isAddAppStatus = true;
    }

    public void disableAppStatus() {
        isAddAppStatus = false;
    }

    public boolean getIsIntoHeaderFlag() {
        return isIntoHeaderFlag;
    }

    public boolean getAddAppStatusFlag() {
        return isAddAppStatus;
    }

    public MyrtDataSender(Context context, String aqId, String domainName, String appName) {
        mAqId = aqId;
        // Read once here and embedded in every request URL.
        mUid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mAppName = appName;
        mDomainName = domainName;
        mContext = context;
        mExecutor = new IntervalExecutor<KeyValue>(new IntervalExecutor.Task<KeyValue>() {
            @Override
            public boolean handleMessages(List<KeyValue> messages, ConcurrentLinkedQueue<KeyValue> queueSend) {
                if (sendMode == MYRTMODE) {
                    try {
                        // Both URL bases are rebuilt on every run, so a setSendMode change applies
                        // to the next send.
                        mRequestUrl = REQUEST_URL_BASE + URLEncoder.encode(mAqId, "UTF-8") + "/1=" + URLEncoder.encode(mUid, "UTF-8") + "/2=";
                        mTriggerUrlBase = "http://" + mDomainName + "/" + mAppName + "/?";
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    mTriggerUrlBase = "http://" + mDomainName + "?uid=" + mUid + "&app=" + mAppName + "&";
                }

                String strDate = "";
                String strTime = "";
                // Date and time are only needed for a new batch or for the status headers.
                if (!messages.isEmpty() || (getIsIntoHeaderFlag() && getAddAppStatusFlag())) {
                    Time t = new Time();
                    t.setToNow();
                    // Time.month is zero-based, so 1 is added; January formats as 01.
                    strDate = String.format("%04d%02d%02d", t.year, t.month + 1, t.monthDay);
                    strTime = String.format("%02d:%02d:%02d", t.hour, t.minute, t.second);
                }

                String url = "";
                if (!messages.isEmpty()) {
                    StringBuffer triggerUrl = new StringBuffer(mTriggerUrlBase);
                    Iterator<KeyValue> iter = messages.iterator();

                    // Pairs are joined with &, e.g. [(a,1),(b,2)] appends a=1&b=2 after the base.
                    while (iter.hasNext()) {
                        KeyValue kv = iter.next();
                        if (isEncodingFlag()) {
                            try {
                                triggerUrl.append(URLEncoder.encode(kv.key, "UTF-8")).append("=").append(URLEncoder.encode(kv.value, "UTF-8"));

                            } catch (UnsupportedEncodingException e) {
                            }
                        } else {
                            triggerUrl.append(kv.key).append("=").append(kv.value);
                        }
                        if (iter.hasNext()) {
                            triggerUrl.append("&");
                        }
                    }

                    // Status fields go into the query only when header mode is off;
                    // resendStatus=off is later switched to on by failToExecute if the request
                    // fails.
                    if (!getIsIntoHeaderFlag() && getAddAppStatusFlag()) {

                        if(messages.size() != 0){
                            triggerUrl.append("&");
                        }
                        String strAngle = "";
                        ContextWrapper cw = new ContextWrapper(mContext);
                        Configuration config = cw.getResources().getConfiguration();
                        // Orientations other than landscape and portrait leave angle empty.
                        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            strAngle = "h";
                        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            strAngle = "v";
                        }
                        triggerUrl.append("angle=").append(strAngle);
                        triggerUrl.append("&time=").append(strTime).append("&date=").append(strDate);

                        triggerUrl.append("&resendStatus=off");                    
                    }

                    if (sendMode == MYRTMODE) {
                        try {
                            // The whole trigger URL, including its scheme and & separators, is
                            // encoded as one value after the request base.
                            url = mRequestUrl + URLEncoder.encode(triggerUrl.toString(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                    } else {
                        // keys and values may be unencoded: characters a URL can't hold are escaped
                        url = Uri.encode(triggerUrl.toString(), ":/?#[]@!$&'()*+,;=%");
                    }
                } else if (queueSend.size() > 0) {

                    synchronized (queueSend) {
                        // Only peeks: IntervalExecutor removes this entry when handleMessages
                        // returns true, so a failed resend stays at the head to be retried.
                        url = queueSend.peek().value;
                    }
                }

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                request.setHeader("User-Agent",userAgent);
                KeyObject kvRemove = null;
                // Records exactly which headers went out, so on success only those are removed and
                // any added during the request wait for the next batch.
                List<KeyValue> headersSent = new ArrayList<KeyValue>();
                if(!messages.isEmpty()){
                    synchronized (httpHeaderParam) {
                        if(httpHeaderParam.size() > 0){
                            Iterator<KeyValue> iterSend = httpHeaderParam.iterator();
                            while (iterSend.hasNext()) {
                                KeyValue kvSend = iterSend.next();
                                request.setHeader(kvSend.key, kvSend.value);
                                headersSent.add(kvSend);
                            }
                        }
                    }                   
                }else if(queueSend.size() > 0){
                    synchronized (httpHeaderParamSend) {
                        if(httpHeaderParamSend.size() > 0){
                            Iterator<KeyObject> iterSend = httpHeaderParamSend.iterator();
                            while (iterSend.hasNext()) {
                                KeyObject kvSend = iterSend.next();
                                // Finds the snapshot stored with the same date-time key; if two
                                // failures share one second, the first match is used.
                                if(kvSend.key.equals(queueSend.peek().key))
                                {
                                    Iterator<KeyValue>iter = kvSend.value.iterator();                            
                                    while (iter.hasNext()) {
                                        KeyValue kv = iter.next();
                                        request.setHeader(kv.key, kv.value); 
                                    }
                                    kvRemove = kvSend;
                                    break;
                                }
                            }
                        }
                    }
                }

                // In header mode the status travels as headers; RESENDSTATUS is off for new
                // triggers and on for a resend.
                if(getIsIntoHeaderFlag() && getAddAppStatusFlag())//headerが入っている
                {
                    String strAngle = "";
                    ContextWrapper cw = new ContextWrapper(mContext);
                    Configuration config = cw.getResources().getConfiguration();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        strAngle = "h";
                    } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        strAngle = "v";
                    }

                    request.setHeader("ANGLE",strAngle);
                    request.setHeader("TIME",strTime);                
                    request.setHeader("DATE",strDate);
                    if(!messages.isEmpty()){
                        request.setHeader("RESENDSTATUS","off");
                    }else if (queueSend.size() > 0) {
                        request.setHeader("RESENDSTATUS","on");
                    }
                }

                HttpResponse response;

                try {
                    // Any protocol or I/O failure stores the batch and returns false, so no resend
                    // entry is removed.
                    response = httpClient.execute(request);
                } catch (ClientProtocolException e) {
                    failToExecute(messages, queueSend, url, strDate, strTime);
                    return false;
                } catch (IOException e) {
                    failToExecute(messages, queueSend, url, strDate, strTime);
                    return false;
                }

                int status = response.getStatusLine().getStatusCode();
                // A new client is made per run, and its connections are shut down once the status
                // is read.
                httpClient.getConnectionManager().shutdown();
                // Success removes only the headers sent for a new batch, or the one snapshot used
                // for a resend.
                if (status == HttpStatus.SC_OK) {
                    if(!messages.isEmpty()){
                        synchronized (httpHeaderParam) {
                            if(httpHeaderParam.size() > 0){
                                httpHeaderParam.removeAll(headersSent);
                            }
                        }
                    }else{
                        synchronized (httpHeaderParamSend) {
                            if(httpHeaderParamSend.size() > 0){
                                httpHeaderParamSend.remove(kvRemove);
                            }
                        }
                    }
                }else{
                    // A non-200 status is handled like a network failure.
                    failToExecute(messages, queueSend, url, strDate, strTime);
                }
                return status == HttpStatus.SC_OK;
            }
        });
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int count) {
        this.maxCount = count;
    }

    public boolean isEncodingFlag() {
        return encodingFlag;
    }

    /** 
     * @param encodingFlag
     * whether keys and values are URL-encoded; false by default
     */    
    public void setEncodingFlag(boolean encodingFlag) {
        this.encodingFlag = encodingFlag;
    }

    /**
     * Acts only when the failed request carried new triggers; a failed resend keeps its entry as
     * it is. In MYRTMODE the flag exists only inside the encoded query, so the encoded forms are
     * swapped; the other mode swaps the plain text.
     */
    public void failToExecute(List<KeyValue> messages, ConcurrentLinkedQueue<KeyValue> queueSend, String url, String strDate, String strTime)
    {
        if (!messages.isEmpty()) {
            // add queue to keep data when fail to send request to server
            if(queueSend.size() < getMaxCount())
            {
                if (sendMode == MYRTMODE) {
                    try {
                        url = url.replace(URLEncoder.encode("resendStatus=off","UTF-8"), URLEncoder.encode("resendStatus=on","UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    url = url.replace("resendStatus=off", "resendStatus=on");
                }

                synchronized (queueSend) {
                    // The key is the batch's date and time, e.g. 20240101 09:05:00 style, and
                    // links the URL to the header snapshot below.
                    queueSend.offer(new KeyValue(strDate + " " + strTime, url));
                }
                if(httpHeaderParam.size() > 0){
                    synchronized (httpHeaderParamSend) {
                        // The snapshot is a separate queue, so clearing httpHeaderParam next
                        // leaves the stored headers intact.
                        httpHeaderParamSend.offer(new KeyObject(strDate + " " + strTime, new ConcurrentLinkedQueue<KeyValue>(httpHeaderParam)));
                    } 

                    synchronized (httpHeaderParam) {
                        httpHeaderParam.clear();
                    } 
                }
            }else{
                // Resend queue full: the batch is dropped, and its pending headers are cleared so
                // they don't attach to the next batch.
                synchronized (httpHeaderParam) {
                    if(httpHeaderParam.size() > 0){
                        httpHeaderParam.clear();
                    } 
                }
            }
        }
    }

    /** 
     * @param trig trigger name
     * @param act trigger action
     */    
    public void post(String trig, String act) {
        // Only queues the trigger; the request is made later on the executor's thread.
        mExecutor.post(new KeyValue(trig, act));
    }

    /** 
     * @param	timeout
     */    
    public void dispatch(long timeout) {
        // The executor's result is discarded, so callers can't tell whether the send finished
        // within timeout.
        mExecutor.dispatch(timeout);
    }

    public void start() {
        mExecutor.start();
    }

    public void stop() {
        mExecutor.stop();
    }

    public void destroy() {
        mExecutor.destroy();
    }

    public void setInterval(long interval) {
        // Delay between sends in milliseconds, applied to runs scheduled after this call.
        mExecutor.setInterval(interval);
    }
}
