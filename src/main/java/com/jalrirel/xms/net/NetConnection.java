/*
 * Sends one form-encoded POST per instance and reports back through Callback: the JSON reply goes
 * to onSuccess, and each Volley error is reduced to one of three error codes for onFail.
 */
package com.jalrirel.xms.net;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.SysConstants;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * POSTs the ready "k=v&k=v" params to SERVER_URL + method through the app's Volley queue, tagged
 * with method so it can be cancelled by tag. The request starts in the constructor.
 */
public class NetConnection {

    public interface Callback {
        void onSuccess(JSONObject result);

        void onFail(int errorCode, String errorInfo);
    }

    public NetConnection(String method, final String params, final Callback callback) {
        // The JSONObject body argument is null because the getBody override below supplies the
        // bytes instead.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, SysConfig.SERVER_URL + method, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ParseError is checked first because an unparsable reply can still carry a
                // network response; with no response at all the request got no server answer, and
                // otherwise the server answered with an error.
                if (error instanceof ParseError) {
                    callback.onFail(SysConstants.ERROR_JSON, SysConstants.ERROR_JSON_MSG);
                } else if (error.networkResponse == null) {
                    callback.onFail(SysConstants.ERROR_NET, SysConstants.ERROR_NET_MSG);
                } else {
                    callback.onFail(SysConstants.ERROR_SERVER, SysConstants.ERROR_SERVER_MSG);
                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + SysConstants.CHARSET;
            }

            @Override
            public byte[] getBody() {
                // params are sent byte for byte as UTF-8, so the caller must URL-encode keys and
                // values beforehand.
                return params.getBytes(StandardCharsets.UTF_8);
            }
        };
        // Tagging with the method name lets a caller cancel every pending request for that method
        // at once through the queue.
        request.setTag(method);
        MyApplication.getHttpQueue().add(request);
    }
}
