/*
 * Feedback form that checks a suggestion and a displayed verification code, then posts them to the
 * feedback server with Volley. onCreate builds the code and wires the buttons; onClick validates
 * and calls commit, and commit sends the request through the shared application queue. A
 * successful reply shows a new code, so the same code cannot be used twice in a row.
 */
package com.calrirex.listen;

import com.appuadate.GetServerUrl;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SuggestActivity extends Activity implements View.OnClickListener {
    private EditText suggestEdit;
    private EditText suggestCodeEdit;
    private TextView suggestCodeText;
    private Button suggestButton;
    private TextView title;
    private ImageView left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        suggestEdit = (EditText) findViewById(R.id.suggest_edit);
        suggestCodeEdit = (EditText) findViewById(R.id.suggest_code_edit);
        suggestCodeText = (TextView) findViewById(R.id.suggest_code_text);
        suggestButton = (Button) findViewById(R.id.suggest_button);

        // Each part is a random int from 1 to 10, because Math.random() * 10 + 1 lies in [1, 11)
        // before truncation; four parts are joined as text, so the code has 4 to 8 digits (for
        // example 3, 10, 7, 1 gives "31071").
        String str1 = String.valueOf((int) (Math.random() * 10 + 1));
        String str2 = String.valueOf((int) (Math.random() * 10 + 1));
        String str = str1 + str2;
        String str3 = String.valueOf((int) (Math.random() * 10 + 1));
        String str4 = String.valueOf((int) (Math.random() * 10 + 1));
        str = str + str3 + str4;
        suggestCodeText.setText(str);
        suggestButton.setOnClickListener(this);

        title = (TextView) findViewById(R.id.title);
        title.setText("反馈");
        left = (ImageView) findViewById(R.id.left);
        left.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key to the default handling, so Back behaves as usual.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.suggest_button:
                // Suggestions must be 1 to 150 characters long, and only then is the code checked.
                if (suggestEdit.getText().toString().length() < 1) {
                    Toast.makeText(this, "建议不能空！", Toast.LENGTH_SHORT).show();
                } else if (suggestEdit.getText().toString().length() > 150) {
                    Toast.makeText(this, "建议不能超过150个字符！", Toast.LENGTH_SHORT).show();
                } else {
                    // The typed code must match the shown text exactly as a string, so a code of
                    // "31071" needs all five digits.
                    if (suggestCodeText.getText().toString().equals(suggestCodeEdit.getText().toString())) {
                        commit();
                    } else {
                        Toast.makeText(this, "验证码不正确！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private void commit() {
        RequestQueue queue = BaseApplication.getHttpQueue();
        // The endpoint path is appended to whatever base URL GetServerUrl returns.
        String mRequestURL = GetServerUrl.getUrl() + "/moxieenglishlisten/suggest.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, mRequestURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Only the exact reply "addSuggestSuccess" counts as success, and any
                        // other body is shown as a failure.
                        if ("addSuggestSuccess".equals(s)) {
                            Toast.makeText(SuggestActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
                            // The code is regenerated the same way as in onCreate, so another
                            // submission needs the new code.
                            String str1 = String.valueOf((int) (Math.random() * 10 + 1));
                            String str2 = String.valueOf((int) (Math.random() * 10 + 1));
                            String str = str1 + str2;
                            String str3 = String.valueOf((int) (Math.random() * 10 + 1));
                            String str4 = String.valueOf((int) (Math.random() * 10 + 1));
                            str = str + str3 + str4;
                            suggestCodeText.setText(str);
                        } else {
                            Toast.makeText(SuggestActivity.this, "提交失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP errors reported by Volley all show the same connection-failure
                // toast.
                Toast.makeText(SuggestActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Timestamp in yyyyMMddHHmmss form, for example 20240105093015 for 09:30:15 on 5
                // January 2024.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date curDate = new Date(System.currentTimeMillis());
                String date = formatter.format(curDate);
                Map<String, String> loginInfo = UserActivity.getLoginInfo(SuggestActivity.this);
                Map<String, String> params;
                // A stored login with a non-empty username is sent as the parameter map itself;
                // otherwise a new map sends the username as anonymous.
                if (loginInfo != null && !"".equals(loginInfo.get("username"))) {
                    params = loginInfo;
                } else {
                    params = new HashMap<>();
                    params.put("username", "匿名");
                }
                // These three keys are added to either map and replace any entries of the same
                // name in it.
                params.put("cmd", "addSuggest");
                params.put("suggest", suggestEdit.getText().toString());
                params.put("time", date);
                return params;
            }
        };
        queue.add(stringRequest);
    }
}
