/*
 * Carries a command's outcome: success with a boolean answer, success with a resource list, or
 * failure with an error code and optional key-value error data. The originating request can be
 * attached for callers that need it.
 */
package com.galrivio.apacercloud.webdavengine.model;

import com.galrivio.apacercloud.webdavengine.DavResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandResult {

    private boolean mIsSuccess;
    private String mErrorCode;
    private Map<String, String> mErrorData;
    private List<DavResource> mDavResourceList;
    private CommandRequest mCommandRequest;

    private boolean mIsTrue;

    public CommandResult(boolean isTrue) {
        mIsSuccess = true;
        mIsTrue = isTrue;
        mCommandRequest = null;
    }

    /**
     * The list is kept as given, so the handler's removals change it.
     */
    public CommandResult(List<DavResource> list) {
        mIsSuccess = true;
        mDavResourceList = list;
        mCommandRequest = null;
    }

    public CommandResult(String errorCode) {
        mIsSuccess = false;
        setErrorCode(errorCode);
        mCommandRequest = null;
    }

    /**
     * Returns this for chaining. The request stays null until set, and the list-all walk needs it.
     */
    public CommandResult setCommandRequest(CommandRequest commandRequest) {
        this.mCommandRequest = commandRequest;
        return this;
    }

    public CommandRequest getCommandRequest() {
        return mCommandRequest;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public void setSuccess(boolean success) {
        this.mIsSuccess = success;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
        // Setting a code clears any error data, so put data after the code, not before.
        mErrorData = new HashMap<String, String>();
    }

    public void putErrorData(String key, String value) {
        if (null == mErrorData) {
            mErrorData = new HashMap<String, String>();
        }

        mErrorData.put(key, value);
    }

    public String getErrorData(String key) {
        // Returns null when there is no data map or the key is missing.
        return (null == mErrorData) ? null : mErrorData.get(key);
    }

    public List<DavResource> getDavResourceList() {
        return mDavResourceList;
    }

    public void setDavResourceList(List<DavResource> list) {
        mDavResourceList = list;
    }

    public boolean isTrue() {
        return mIsTrue;
    }

    public void setIsTrue(boolean isTrue) {
        mIsTrue = isTrue;
    }

}
