/*
 * Sends English text to the backend's translate.php and shows the reply. The text comes either
 * from the edit box through the button or from the "translate" extra, which onCreate puts in the
 * box and sends at once. translate posts the text as the q parameter on the app's shared Volley
 * queue. It writes the reply into resultText, or clears resultText on error.
 */
package com.lws.allenglish.controller.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.appuadate.GetServerUrl;
import com.calrirex.listen.BaseApplication;
import com.calrirex.listen.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates English text through the backend (dict/translate.php): typed text, or the text given
 * as the "translate" extra (the reader's page), which is translated at once.
 */
public class TrandslationActivity extends Activity implements View.OnClickListener {
    private EditText textEdit;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation);
        textEdit = (EditText) findViewById(R.id.translate_edit);
        resultText = (TextView) findViewById(R.id.translate_result);
        findViewById(R.id.translate_btn).setOnClickListener(this);
        String text = getIntent().getStringExtra("translate");
        // The extra is neither trimmed nor checked for emptiness; only a missing extra skips the
        // automatic translation.
        if (text != null) {
            textEdit.setText(text);
            translate(text);
        }
    }

    @Override
    public void onClick(View view) {
        String text = textEdit.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入要翻译的内容！", Toast.LENGTH_SHORT).show();
            return;
        }
        translate(text);
    }

    private void translate(final String text) {
        // The waiting text stays until one of the two listeners replaces it.
        resultText.setText("正在翻译……");
        StringRequest request = new StringRequest(Request.Method.POST, GetServerUrl.getUrl() + "/dict/translate.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The body is shown exactly as the server returns it; Volley delivers it
                        // on the main thread.
                        resultText.setText(s);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                resultText.setText("");
                Toast.makeText(TrandslationActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("q", text);
                return params;
            }
        };
        BaseApplication.getHttpQueue().add(request);
    }
}
