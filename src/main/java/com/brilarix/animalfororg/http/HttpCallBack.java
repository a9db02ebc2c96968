/*
 * Declares the callbacks Http delivers on the main thread: a JSON object or a string on success,
 * or an error code that is NORMALERROR or AUTHERROR.
 */
package com.brilarix.animalfororg.http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpCallBack {
	
    public static final int NORMALERROR = 0;//异常错误
    public static final int AUTHERROR = 1;//权限错误
	
	//json返回是的回调函数
    public abstract void onResponse(JSONObject response) throws JSONException;

    //String返回时的回调函数
    public abstract void onResponse(String response);

    //网络出错时的回调函数
    public abstract void onError(int error);
}
