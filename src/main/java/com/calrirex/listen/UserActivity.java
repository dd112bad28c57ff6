/*
 * Provides the account screen: registering, logging in, showing the current user's VIP flag,
 * changing the password and logging out. Each server call is a Volley POST to the same PHP
 * endpoint, with a "cmd" parameter that selects the operation. Credentials are stored in the
 * "config" SharedPreferences by saveLoginInfo, and getLoginInfo reads them back Base64-encoded for
 * loadUser. Login, registration and the onResume hook all end in loadUser. loadUser switches to
 * the user panel when the reply is anything other than "getUserFail", then re-saves the name,
 * password and VIP flag.
 */
package com.calrirex.listen;

import com.appuadate.GetServerUrl;
import Decoder.BASE64Encoder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles every clickable view itself through onClick, which dispatches on the view id.
 */
@SuppressLint("ResourceAsColor")
public class UserActivity extends Activity implements View.OnClickListener {
	public static final String MAIN_URL = "http://203.0.113.10/";
	public static final String USER_URL = "/userencryption.php";
	public static final String WEB_FOLDER = "moxieenglishlisten";
	/**
	 * Back arrow; tapping it finishes the activity.
	 */
	private ImageView left;
	/**
	 * Both are hidden when HomePage.isFree is set; vipNote otherwise shows the VIP price taken
	 * from HomePage.money.
	 */
	private TextView vipText, vipNote;
	/**
	 * Only one of the register, login and user panels is shown at a time; the tab handlers, logout
	 * and loadUser set their visibility together.
	 */
	private LinearLayout register_layout, login_layout, user_layout, update_pwd_layout;
	/**
	 * userMoney shows "是" or "否" as set by loadUser, or "0" after logout; the add_money handler
	 * and loadUser read that text back.
	 */
	private TextView title, userMoney, userName;
	private Button registerButton, loginButton, userButton, exitButton, addMoneyButton;
	private EditText registerName, registerPwd, registerPwd2, loginName, loginPwd,
			oldPwd, newPwd, newPwdConfirm, addMoneyEdit;
	private TextView registerTextView, loginTextView, aboutMe;
	/**
	 * Set to this in onCreate, so callbacks and helpers can pass a Context without qualifying
	 * UserActivity.this.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be looked up after setContentView, because findViewById searches the inflated
		// layout.
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_user);
		title = (TextView) findViewById(R.id.title);
		title.setText("个人中心");
		left = (ImageView) findViewById(R.id.left);
		left.setOnClickListener(this);

		registerButton = (Button) findViewById(R.id.resistor_button);
		registerName = (EditText) findViewById(R.id.resistor_name_text);
		registerPwd = (EditText) findViewById(R.id.resistor_pwd_text);
		registerPwd2 = (EditText) findViewById(R.id.resistor_pwd_text2);
		aboutMe = (TextView) findViewById(R.id.about_me);
		loginName = (EditText) findViewById(R.id.login_name_text);
		loginPwd = (EditText) findViewById(R.id.login_pwd_text);
		loginButton = (Button) findViewById(R.id.login_button);

		userButton = (Button) findViewById(R.id.user_button);
		userMoney = (TextView) findViewById(R.id.user_money_textview);
		userName = (TextView) findViewById(R.id.user_name_textview);
		exitButton = (Button) findViewById(R.id.user_exit);
		addMoneyButton = (Button) findViewById(R.id.add_money);
		addMoneyEdit = (EditText) findViewById(R.id.user_addmoney_edit);
		vipText = (TextView) findViewById(R.id.vip_text);
		oldPwd = (EditText) findViewById(R.id.user_pwd_text);
		newPwd = (EditText) findViewById(R.id.user_pwd_text2);
		newPwdConfirm = (EditText) findViewById(R.id.user_pwd_text3);
		vipNote = (TextView) findViewById(R.id.note_text);
		registerTextView = (TextView) findViewById(R.id.resistor_text);
		register_layout = (LinearLayout) findViewById(R.id.resistor_layout);
		login_layout = (LinearLayout) findViewById(R.id.login_layout);
		user_layout = (LinearLayout) findViewById(R.id.user_layout);
		loginTextView = (TextView) findViewById(R.id.login_text);
		update_pwd_layout = (LinearLayout) findViewById(R.id.update_pwd_layout);
		registerTextView.setOnClickListener(this);
		loginTextView.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		userButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		addMoneyButton.setOnClickListener(this);
		aboutMe.setOnClickListener(this);

		// In free mode the payment, VIP and logout controls are removed from the layout; loadUser
		// repeats the same check for userMoney and vipNote after each refresh.
		if (HomePage.isFree) {
			addMoneyButton.setVisibility(View.GONE);
			vipText.setVisibility(View.GONE);
			exitButton.setVisibility(View.GONE);
			vipNote.setVisibility(View.GONE);
		} else {
			vipNote.setVisibility(View.VISIBLE);
			vipNote.setText("充值"+HomePage.money+"元成为VIP终身免费！");
			
		}
	}

	@Override
	protected void onResume() {
		// Runs each time the screen comes to the front, including right after onCreate, so the
		// shown account state is re-fetched from the server.
		super.onResume();
		loadUser();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_me:
			startActivity(new Intent(this, AboutMeActivity.class));
			break;
		case R.id.login_button:
			login();
			break;
		case R.id.resistor_button:
			register();
			break;
		// Highlights the chosen tab and dims the other, then shows only that tab's panel; the
		// login_text case mirrors this.
		case R.id.resistor_text:
			registerTextView.setBackgroundColor(Color.parseColor("#7F33B5E5"));
			loginTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			register_layout.setVisibility(View.VISIBLE);
			login_layout.setVisibility(View.GONE);
			user_layout.setVisibility(View.GONE);
			break;
		case R.id.login_text:
			loginTextView.setBackgroundColor(Color.parseColor("#7F33B5E5"));
			registerTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			register_layout.setVisibility(View.GONE);
			login_layout.setVisibility(View.VISIBLE);
			user_layout.setVisibility(View.GONE);
			break;
		case R.id.add_money:
			// "是" is the text loadUser writes when the server record has vip == 1, so an
			// already-VIP user is stopped here. Otherwise the current text is forwarded as the
			// isVip extra.
			if ("是".equals(userMoney.getText().toString())) {
				Toast.makeText(this, "你已经是vip！", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, CheckOrderActivity.class);
				intent.putExtra("isVip", userMoney.getText().toString());
				startActivity(intent);
			}
			break;
		case R.id.user_button:
			updatePwd();
			break;
		case R.id.user_exit:
			// Logging out overwrites the stored name and password with empty strings and the flag
			// with "否". It then returns the UI to the login tab as it looks on first use.
			saveLoginInfo(this, "", "", "否");
			userName.setText("未登入");
			userMoney.setText("0");
			Toast.makeText(this, "退出成功！", Toast.LENGTH_SHORT).show();
			loginTextView.setVisibility(View.VISIBLE);
			registerTextView.setVisibility(View.VISIBLE);
			loginTextView.setBackgroundColor(Color.parseColor("#7F33B5E5"));
			registerTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			register_layout.setVisibility(View.GONE);
			login_layout.setVisibility(View.VISIBLE);
			user_layout.setVisibility(View.GONE);
			break;
		case R.id.left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Requires numeric text in addMoneyEdit: Float.valueOf throws NumberFormatException on empty
	 * or non-numeric input, before the login check runs.
	 */
	private void addMoney() {
		Map<String, String> map = new HashMap<>();
		map = getLoginInfo(context);
		float money = Float.valueOf(addMoneyEdit.getText().toString());
		if (map == null || "".equals(map.get("username"))) {
			Toast.makeText(this, "未登入请登入后充值！", Toast.LENGTH_SHORT).show();
		} else {
			if (money < 1) {
				Toast.makeText(this, "充值金额必须大于1元", Toast.LENGTH_SHORT).show();
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				// Math.random() * 10000 + 1 lies in [1, 10001), so the cast yields 1 to 10000.
				// Appended to the 14-digit timestamp, the string is 15 to 19 characters long.
				int i = (int) (Math.random() * 10000 + 1);
				String str = sdf.format(date) + String.valueOf(i);
			}
		}
	}

	/**
	 * Checks the old password is non-empty, the new one is non-empty and the new one matches its
	 * confirmation, in that order, before posting cmd=updatePwd.
	 */
	private void updatePwd() {
		if (oldPwd.getText().toString().length() < 1) {
			Toast.makeText(this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (newPwd.getText().toString().length() < 1) {
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPwd.getText().toString().equals(newPwdConfirm.getText().toString())) {
			Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestQueue requestQueue = BaseApplication.getHttpQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				GetServerUrl.getUrl() + "/moxieenglishlisten/userencryption.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// Only the exact reply "updateSuccess" counts as success; any other body,
						// including an empty one, shows the failure toast.
						if ("updateSuccess".equals(result)) {
							Toast.makeText(UserActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
							// Must run before the fields are cleared below, since it reads the new
							// password from newPwd. The flag is saved as "否" until the next
							// loadUser rewrites it.
							saveLoginInfo(UserActivity.this, userName.getText().toString(),
									newPwd.getText().toString(), "否");
							newPwdConfirm.setText("");
							oldPwd.setText("");
							newPwd.setText("");
						} else {
							Toast.makeText(UserActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				BASE64Encoder encoder = new BASE64Encoder();
				String username = userName.getText().toString();
				String password = oldPwd.getText().toString();
				String newpassword = newPwd.getText().toString();
				username = encoder.encode(username.getBytes());
				password = encoder.encode(password.getBytes());
				newpassword = encoder.encode(newpassword.getBytes());
				Map<String, String> map = new HashMap<>();
				map.put("cmd", "updatePwd");
				map.put("newpassword", newpassword);
				map.put("password", password);
				map.put("username", username);
				return map;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Posts cmd=getUser with the stored credentials. On a usable reply, it swaps to the user
	 * panel, fills in the name and VIP flag, and writes them back to preferences.
	 */
	private void loadUser() {

		RequestQueue requestQueue = BaseApplication.getHttpQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				GetServerUrl.getUrl() + "/moxieenglishlisten/userencryption.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// A null body or "getUserFail" leaves the layout untouched; any other text
						// switches panels before the JSON is parsed.
						if (result != null && !"getUserFail".equals(result)) {
							registerTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
							loginTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
							register_layout.setVisibility(View.GONE);
							login_layout.setVisibility(View.GONE);
							loginTextView.setVisibility(View.GONE);
							registerTextView.setVisibility(View.GONE);
							user_layout.setVisibility(View.VISIBLE);
							update_pwd_layout.setVisibility(View.GONE);

							List<User> users = new ArrayList<User>();
							User.UserRequest userRequest = null;
							// A body that fastjson cannot parse into User.UserRequest shows the
							// network-failure toast and stops, with the panels already switched.
							try {
								userRequest = JSON.parseObject(result, User.UserRequest.class);
							} catch (Exception e) {
								Toast.makeText(UserActivity.this, "网络连接失败！", Toast.LENGTH_SHORT)
										.show();
								return;
							}
							if (userRequest == null) {
								return;
							} else {
								users = userRequest.userList;
							}

							// Expects userList to hold at least one entry; only the first is used
							// as the current user.
							userName.setText(users.get(0).user_name);
							if (users.get(0).vip == 1) {
								userMoney.setText("是");
							} else {
								userMoney.setText("否");
							}
							if (HomePage.isFree) {
								userMoney.setVisibility(View.GONE);
								vipNote.setVisibility(View.GONE);
							} else {
								userMoney.setVisibility(View.VISIBLE);
								vipNote.setVisibility(View.VISIBLE);
							}
							// Stores the server's password field together with the "是"/"否" text
							// just shown, replacing what login or registration saved.
							saveLoginInfo(context, users.get(0).user_name,
									users.get(0).password, userMoney.getText().toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Reads preferences again at send time and adds "cmd" to the map; this works
				// because getLoginInfo returns a new HashMap each call.
				Map<String, String> loginMap = UserActivity.getLoginInfo(UserActivity.this);
				loginMap.put("cmd", "getUser");
				return loginMap;
			}
		};
		// getLoginInfo builds a new map on every call, so this check passes and the request is
		// queued whenever loadUser runs.
		Map<String, String> loginMap = getLoginInfo(UserActivity.this);
		if (loginMap != null) {
			requestQueue.add(stringRequest);
		}

	}

	/**
	 * Requires both fields to be non-empty, then posts cmd=login with the Base64-encoded name and
	 * password.
	 */
	private void login() {
		if (loginName.getText().toString().length() < 1) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (loginPwd.getText().toString().length() < 1) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestQueue requestQueue = BaseApplication.getHttpQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				GetServerUrl.getUrl() + "/moxieenglishlisten/userencryption.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if ("loginSuccess".equals(result)) {
							Toast.makeText(UserActivity.this, "登入成功！", Toast.LENGTH_SHORT).show();
							// The typed credentials must be saved before loadUser, because
							// loadUser's getParams reads them from preferences when the request is
							// sent.
							saveLoginInfo(UserActivity.this, loginName.getText().toString(),
									loginPwd.getText().toString(), "否");
							loadUser();
							loginTextView.setVisibility(View.GONE);
							registerTextView.setVisibility(View.GONE);
						} else {
							Toast.makeText(UserActivity.this, "登入失败！", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				BASE64Encoder encoder = new BASE64Encoder();
				String username = loginName.getText().toString();
				String password = loginPwd.getText().toString();
				username = encoder.encode(username.getBytes());
				password = encoder.encode(password.getBytes());
				Map<String, String> map = new HashMap<>();
				map.put("cmd", "login");
				map.put("username", username);
				map.put("password", password);
				return map;
			}
		};
		requestQueue.add(stringRequest);
	}

	private void register() {
		// The empty check runs first, so an empty name gets its own message. A name of 1 to 9
		// characters, such as "12345", fails the length check; 10 or more characters pass.
		if (registerName.getText().toString().length() < 1) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (registerName.getText().toString().length() < 10) {
			Toast.makeText(this, "手机号错误", Toast.LENGTH_SHORT).show();
			return;
		}
		if (registerPwd.getText().toString().length() < 1) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!registerPwd.getText().toString().equals(registerPwd2.getText().toString())) {
			Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}

		RequestQueue requestQueue = BaseApplication.getHttpQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				GetServerUrl.getUrl() + "/moxieenglishlisten/userencryption.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if ("registerSuccess".equals(result)) {
							Toast.makeText(UserActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
							// Saves the typed credentials before loadUser, for the same reason as
							// in login.
							saveLoginInfo(UserActivity.this, registerName.getText().toString(),
									registerPwd.getText().toString(), "否");
							loadUser();
							// Shows both tabs right away; a successful getUser reply later hides
							// them again from loadUser's callback.
							loginTextView.setVisibility(View.VISIBLE);
							registerTextView.setVisibility(View.VISIBLE);

						} else if ("oldUser".equals(result)) {
							Toast.makeText(UserActivity.this, "该用户名已经被注册，请更换用户名！",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(UserActivity.this, "注册失败！", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				BASE64Encoder encoder = new BASE64Encoder();
				String username = registerName.getText().toString();
				String password = registerPwd.getText().toString();
				username = encoder.encode(username.getBytes());
				password = encoder.encode(password.getBytes());
				Map<String, String> map = new HashMap<>();
				map.put("cmd", "register");
				map.put("username", username);
				map.put("password", password);
				map.put("email", "123");
				return map;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * 保存登录信息
	 * 
	 * @param context
	 * @param username
	 * @param password
	 * @param isVip
	 */
	public static void saveLoginInfo(Context context, String username,
			String password, String isVip) {
		// saveLoginInfo and getLoginInfo share the "config" file. commit writes synchronously, so
		// a later getLoginInfo, such as the one in loadUser's getParams, sees the new values.
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("isVip", isVip);
		editor.commit();
	}

	/**
	 * 读取登录信息，用户名和密码经Base64编码后返回
	 * 
	 * @param context
	 * @return
	 */
	public static Map<String, String> getLoginInfo(Context context) {
		// Missing keys read as "" through the getString defaults. The stored isVip value is not
		// included in the returned map.
		Map<String, String> map = new HashMap<String, String>();
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		BASE64Encoder encoder = new BASE64Encoder();
		username = encoder.encode(username.getBytes());
		password = encoder.encode(password.getBytes());
		map.put("username", username);
		map.put("password", password);
		return map;
	}

}
