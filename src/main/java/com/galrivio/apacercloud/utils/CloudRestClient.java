/*
 * Sends asynchronous HTTP requests through one shared static AsyncHttpClient, turning each
 * relative URL into an absolute one against a fixed base address; results arrive through the
 * response handler passed in.
 */
package com.galrivio.apacercloud.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.HttpEntity;

public class CloudRestClient {
  private static final String BASE_URL = "http://203.0.113.1";

  /**
   * Every call shares this one client, so settings applied to it affect all later requests.
   */
  private static AsyncHttpClient client = new AsyncHttpClient();

  public static void post(Context ctx, String url, HttpEntity params, String type, AsyncHttpResponseHandler responseHandler) {
      client.post(ctx, getAbsoluteUrl(url), params, type, responseHandler);
  }

  public static void get(String url, AsyncHttpResponseHandler responseHandler) {
      client.get(getAbsoluteUrl(url), responseHandler);
  }
  
  public static void put(Context ctx, String url, HttpEntity params, String type, AsyncHttpResponseHandler responseHandler) {
  		client.put(ctx, getAbsoluteUrl(url), params, type, responseHandler);
  }
  
  public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
  	client.delete(getAbsoluteUrl(url), responseHandler);
  }

  /**
   * Plain concatenation with no separator added, so callers pass a path starting with a slash,
   * e.g. "/list" becomes BASE_URL followed by "/list".
   */
  private static String getAbsoluteUrl(String relativeUrl) {
      return BASE_URL + relativeUrl;
  }
}
