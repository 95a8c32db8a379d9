/*
 * Describes one command: host, url, optional second url, overwrite flag, the callback code its
 * result should come back under, and a map of extras, plus a random id. The handler changes the
 * url and callback code and adds extras between rounds of a walk.
 */
package com.galrivio.apacercloud.webdavengine.model;

import com.galrivio.apacercloud.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@SuppressWarnings("unused")
public class CommandRequest {

    private static Random rand = new Random();
    private Map<String, Object> mExtraMap;
    private int mId;
    private Host mHost;
    private int mCallbackCommandType;
    private String mUrl;
    private String mSecondUrl;

    private boolean mIsOverwrite;

    public CommandRequest(Host host, String url, String secondUrl) {
        mExtraMap = new HashMap<String, Object>();
        // The cast binds before %, so the clock is truncated to int first and the remainder can be
        // negative. The sum stays between -999999 and 1000999998, inside int range, and is random
        // rather than guaranteed unique.
        mId = (int) System.currentTimeMillis() % 1000000 + rand.nextInt(1000000000);
        mHost = host;
        mUrl = url;
        mSecondUrl = secondUrl;
        Logger.d(this,"command request url = "+url+" dest= "+secondUrl);
    }

    public CommandRequest(Host host, String url) {
        this(host, url, null);
    }

    public int getId() {
        return mId;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUrlLocalPath() {
        return mUrl ;
    }

    public void setSecondUrl(String dest) {
        Logger.d(this, "checkpoint setSecondUrl: " + dest);
        mSecondUrl = dest;
    }

    public String getSecondUrl() {
        Logger.d(this, "checkpoint getSecondUrl " + mSecondUrl);
        // Only spaces are escaped, to %20. With no second url this throws NullPointerException, so
        // it suits two-url commands only.
        return mSecondUrl.replace(" ", "%20");
    }

    public String getSecondLocalPath() {
        return mSecondUrl;
    }

    public CommandRequest setCallbackCommandType(int type) {
        mCallbackCommandType = type;
        return this;
    }

    public int getCallbackCommandType() {
        return mCallbackCommandType;
    }

    public Host getHost() {
        return mHost;
    }

    public boolean isOverwrite() {
        return mIsOverwrite;
    }

    public void setIsOverwrite(boolean isOverwrite) {
        mIsOverwrite = isOverwrite;
    }

    public void putExtra(String key, Object object) {
        // A repeated key replaces the earlier value; getExtra returns null for a missing key.
        mExtraMap.put(key, object);
    }

    public Object getExtra(String key) {
        return mExtraMap.get(key);
    }

    public int getExtraCount() {
        return mExtraMap.size();
    }

    public Set<String> getExtraKeySet() {
        return mExtraMap.keySet();
    }
}
