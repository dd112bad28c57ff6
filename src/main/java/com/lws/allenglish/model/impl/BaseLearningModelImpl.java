/*
 * Turns a word into a request to the backend's dictionary and sends it through the application's
 * shared Volley queue. Volley then calls one of the two anonymous listeners, and each one passes
 * the outcome on to the OnBaseLearningListener given at construction. The type argument plays no
 * part in the request.
 */
package com.lws.allenglish.model.impl;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.appuadate.GetServerUrl;
import com.calrirex.listen.BaseApplication;
import com.google.gson.Gson;
import com.lws.allenglish.bean.BaseWord;
import com.lws.allenglish.model.BaseLearningModel;
import com.lws.allenglish.model.OnBaseLearningListener;

/**
 * Looks words up on the backend's dictionary (dict/word.php); an unknown word comes back as an
 * error status, so it ends in onGetBaseWordError like a failed request.
 */
public class BaseLearningModelImpl implements BaseLearningModel {
    private OnBaseLearningListener listener;

    public BaseLearningModelImpl(Context context, OnBaseLearningListener listener) {
        this.listener = listener;
    }

    @Override
    public void getDetailedWord(int type, String word) {
        // Uri.encode escapes the word before it goes into the query, so "ice cream" is sent as
        // w=ice%20cream and cannot break the URL.
        String url = GetServerUrl.getUrl() + "/dict/word.php?w=" + Uri.encode(word);
        // Without a method argument, StringRequest sends a GET, and Volley hands both the body and
        // any error to these listeners on the main thread.
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The whole response body is parsed by Gson into one BaseWord.
                listener.onGetBaseWordSuccess(new Gson().fromJson(s, BaseWord.class));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listener.onGetBaseWordError();
            }
        });
        // The application's single queue sends the request; creating a queue here would start a
        // new set of dispatcher threads on every lookup.
        BaseApplication.getHttpQueue().add(request);
    }
}
