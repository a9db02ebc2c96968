/*
 * Wraps OkHttp in a fluent builder: url_simple sets the address, form parameters and headers
 * accumulate in builders, post, put or get turns them into a Call, and execute enqueues it. The
 * verb method must run before execute, because execute uses the Call it stores. HTTP 200 replies
 * are parsed as a JSON envelope whose errorCode selects a success payload, a jump to the login
 * screen, or an error message; other statuses and network failures take the error path. Results go
 * back through a main-thread Handler so callbacks may touch the UI.
 */
package com.brilarix.animalfororg.http;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.shell.LoginActivity;
import com.github.johnpersano.supertoasts.SuperActivityToast;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {
	public static final String ERROR_NETWORK = "网络连接错误";
	public static final String ERROR_AUTH = "没有权限操作";
	private Handler mDelivery;
	private OkHttpClient client = null;
	private FormBody.Builder paramBuilder = new FormBody.Builder();
	private Headers.Builder headerBuilder = new Headers.Builder();
	private String url;
	private Call call = null;
	private Activity activity;
	private static final String TAG = "Http";
	public static final MediaType fileType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
	public static SuperActivityToast superActivityToast;

	public Http(Activity activity) {
		this.activity = activity;
		// OkHttp delivers responses on its own worker threads, so every callback and Toast is
		// posted through this main-looper Handler.
		mDelivery = new Handler(Looper.getMainLooper());
		// client is an instance field and starts null, so each Http builds its own OkHttpClient.
		if (client == null) {
			client = new OkHttpClient();
		}
	}
	
	public Http post()
    {
        // url must already be set by url_simple, and the body carries every parameter added so
        // far.
        Request request = new Request.Builder().url(url).headers(headerBuilder.build()).post(paramBuilder.build()).build();
        call  = client.newCall(request);
        return this;
    }

    public Http put()
    {
        Request request = new Request.Builder().url(url).headers(headerBuilder.build()).put(paramBuilder.build()).build();
        call  = client.newCall(request);
        return this;
    }
    
    public Http get()
    {
        // A GET carries no body, so parameters from addStringParam are not sent.
        Request request = new Request.Builder().url(url).headers(headerBuilder.build()).build();
        call  = client.newCall(request);
        return this;
    }

	public Http url_simple(String url) {
		this.url = ApplicationEx.getInstance().getURL(url);
		 Log.i("url:", this.url);
		return this;
	}
	public Http url_simple(String url,Map<String,String> param) {
		this.url = ApplicationEx.getInstance().getURL(url);
		// Pairs are joined in the map's iteration order and appended as given, so they must
		// already be URL-safe; {a=1, b=2} gives a=1&b=2, and an empty map leaves a bare trailing ?
		// or &.
		String params = "";
        for(Map.Entry<String, String> entry:param.entrySet()){
        	if (params.equals("")) {
        		params += entry.getKey() + "=" + entry.getValue();	
			} else {
				params += "&" + entry.getKey() + "=" + entry.getValue();
			}
        	
		}
        // Tests the argument, not the resolved this.url, and a ? at index 0 counts as absent;
        // "list?type=1" with {a=1} ends in list?type=1&a=1.
        if (url.indexOf("?") > 0) {
        	this.url += "&" + params;
        }else {
			this.url +="?"+ params;
		}

		Log.i("url:", this.url);
		return this;
	}
    public Http addStringParam(String key,String value)
    {
        paramBuilder.add(key,value);
        return this ;
    }

    public Http addStringParam(Map<String,String> param)
    {
        for(Map.Entry<String, String> entry:param.entrySet()){
        	 paramBuilder.add(entry.getKey(),entry.getValue());
        }
        return this ;
    }

    public Http addFileParam(String key,String filename,String filepath)
    {
        return this ;
    }

    public Http addDefaultHeader()
    {
    	// Header names are sent exactly as written, Device and Vesion.
    	headerBuilder.add("Device","ANDROID").add("Vesion","1.0");
    	return this ;
    }

    public Http addHeader(String key,String value)
    {
    	headerBuilder.add(key,value);
    	return this ;
    }


    public void execute(final HttpCallBack callback)
    {
        // enqueue runs asynchronously; call is null until post, put or get has run.
        call.enqueue(new Callback() {
			
			@Override
			public void onResponse(Call call, Response response)  {

				// Only status 200 reaches envelope parsing; any other code, other 2xx included,
				// becomes a failure carrying the body text.
				if(response.code() == 200 )
		    	{
		    		sendSuccessResultCallback(activity, response, callback);
		    	}
		    	else{
					try {
						sendFailResultCallback(activity, new IOException(response.body().string()), callback);
					} catch (IOException e) {
						e.printStackTrace();
						sendFailResultCallback(activity, e, callback);
					}
		    	}

			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				sendFailResultCallback(activity, e,callback);
			}
		});
     }

    //执行连接失败后的回调函数
    public void sendFailResultCallback(final Activity activity, final Exception e,final HttpCallBack callback){
		
    	// With a null callback nothing happens, not even the Toast, and every failure reports
    	// AUTHERROR whatever its cause.
    	if (callback != null) {
	            mDelivery.post(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	                	Toast.makeText(activity, "网络调用出错!", Toast.LENGTH_SHORT).show();
	                	callback.onError(HttpCallBack.AUTHERROR);
	                }
	            });
				}
    }
    
    //解析网络返回的数据
    public void sendSuccessResultCallback(final Activity activity, Response response, final HttpCallBack callback){
    	if (callback != null) {
    		// errorCode starts empty, so a JSONException thrown before it is read falls to the
    		// plain parse-error branch.
    		String errorCode = "" ;
    		JSONObject resultObj = new JSONObject() ;

    		try {
    			// result is a shared field replaced on each response; the posted Runnable reads it
    			// later, when it runs on the main thread.
    			result = new Result();
    			resultObj = new JSONObject(response.body().string());
    			
				errorCode = resultObj.getString("errorCode");

    			if (errorCode.equals("0")) {
    				result.isSuccess = true;
    				result.isJson = true;
    				// If data is not a JSON object, this throws and the catch below retries it as
    				// a string.
    				result.jsonObject = resultObj.getJSONObject("data");
				}
    			else if(errorCode.equals("200")){
    				result.errorMsg = resultObj.getString("errorMsg");
    				result.isSuccess = false;
    				result.errorType = HttpCallBack.AUTHERROR;
    				Intent intent = new Intent(activity,LoginActivity.class);
			    	activity.startActivity(intent);
					activity.finish();
			    	System.exit(0);
    				
    			}

    			else {
    				result.errorMsg = resultObj.getString("errorMsg");
    				result.isSuccess = false;
    				result.errorType = HttpCallBack.NORMALERROR;
				}
			} catch (JSONException e1) {
				// Code "0" with a non-object payload still succeeds as text:
				// {"errorCode":"0","data":"ok"} yields onResponse("ok").
				if (errorCode.equals("0")) {
					try {
						result.isSuccess = true;
						result.isJson = false;
	    				result.result = resultObj.getString("data") ;
					} catch (JSONException e2) {
						result.errorMsg = "数据解析出错!";
	    				result.isSuccess = false;
	    				result.errorType = HttpCallBack.NORMALERROR;
					}
				}
				else {
					result.errorMsg = "数据解析出错!";
    				result.isSuccess = false;
    				result.errorType = HttpCallBack.NORMALERROR;
				}

			} catch (IOException e1) {
				result.errorMsg = "远程调用出错!";
				result.isSuccess = false;
				result.errorType = HttpCallBack.NORMALERROR;
			}

    		mDelivery.post(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    			try {
    				if (result.isSuccess) {
    					if (result.isJson) {
    						// A JSONException thrown by the callback is caught below and only
    						// shown as a Toast; onError is not called.
    						callback.onResponse(result.jsonObject);
						}
    					else {
    						callback.onResponse(result.result);
						}
					}else {
						Toast.makeText(activity, result.errorMsg, Toast.LENGTH_SHORT).show();
						callback.onError(result.errorType);
					}
    				
    				
    			} catch (JSONException e) {
    				Toast.makeText(activity, "数据解析出错!", Toast.LENGTH_SHORT).show();
    			}
    			}
    		});
    	}
    }
    private Result result;

    /**
     * Carries one parsed outcome: jsonObject or result when isSuccess holds, chosen by isJson,
     * otherwise errorMsg and errorType.
     */
    private class Result
    {
    	public boolean isSuccess ;
    	public boolean isJson ;
    	public JSONObject jsonObject ;
    	public String result ;
    	public String errorMsg ;
    	public int errorType ;
    }

}
