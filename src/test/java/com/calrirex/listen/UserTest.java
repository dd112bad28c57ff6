/*
 * Exercises the account screens against UserApi on the stub server: registering, logging in,
 * changing the password, logging out and the recharge order in UserActivity and
 * CheckOrderActivity. It then covers SuggestActivity's form and the privacy policy screen. Input
 * checks that refuse a click show their toast at once and are checked by refused. Server answers
 * arrive later on the main looper and are awaited by answered. The registration test builds its
 * user name from the clock, so repeated runs do not hit names the stub already holds.
 */
package com.calrirex.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.UserApi;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    @Before
    public void setUp() {
        Backend.start();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks and checks the toast that answers at once. */
    private static void refused(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Clicks and runs the main looper until the server's answer shows its toast. */
    private static void answered(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        Backend.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerLoginChangePasswordLogOutRecharge() {
        // An all-digit name starting with 1 that is unique per run; the shorter "12345" is refused
        // as a wrong number.
        String name = "1" + System.currentTimeMillis();
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        refused(a, R.id.resistor_button, "手机号不能为空");
        type(a, R.id.resistor_name_text, "12345");
        refused(a, R.id.resistor_button, "手机号错误");
        type(a, R.id.resistor_name_text, name);
        refused(a, R.id.resistor_button, "密码不能为空");
        type(a, R.id.resistor_pwd_text, "abc");
        type(a, R.id.resistor_pwd_text2, "abd");
        refused(a, R.id.resistor_button, "两次密码不一致");
        type(a, R.id.resistor_pwd_text2, "abc");
        answered(a, R.id.resistor_button, "注册成功！");
        Backend.idleUntil(() -> name.equals(text(a, R.id.user_name_textview)));
        // Registering the same name again is refused by the server, so the stub keeps the user it
        // just created.
        answered(a, R.id.resistor_button, "该用户名已经被注册，请更换用户名！");

        answered(a, R.id.user_exit, "退出成功！");
        // Logging out stores an empty username in "config" rather than removing the key.
        assertEquals("", a.getSharedPreferences("config", Context.MODE_PRIVATE).getString("username", null));
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_layout).getVisibility());
        refused(a, R.id.login_button, "用户名不能为空");
        type(a, R.id.login_name_text, name);
        refused(a, R.id.login_button, "密码不能为空");
        type(a, R.id.login_pwd_text, "abd");
        // "abd" differs from the registered "abc", so the server refuses the login.
        answered(a, R.id.login_button, "登入失败！");
        type(a, R.id.login_pwd_text, "abc");
        answered(a, R.id.login_button, "登入成功！");
        Backend.idleUntil(() -> name.equals(text(a, R.id.user_name_textview)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_layout).getVisibility());
        // The money field reads "否" for an account that has not been recharged.
        assertEquals("否", text(a, R.id.user_money_textview));

        // The password-change fields belong to the logged-in layout and must be visible there.
        assertTrue(a.findViewById(R.id.user_pwd_text).isShown());
        type(a, R.id.user_pwd_text, "abc");
        type(a, R.id.user_pwd_text2, "xyz");
        type(a, R.id.user_pwd_text3, "xyz");
        answered(a, R.id.user_button, "修改成功！");
        answered(a, R.id.user_exit, "退出成功！");
        // After the change only the new password "xyz" is used, and the login succeeds with it.
        type(a, R.id.login_pwd_text, "xyz");
        answered(a, R.id.login_button, "登入成功！");
        Backend.idleUntil(() -> name.equals(text(a, R.id.user_name_textview)));

        a.findViewById(R.id.add_money).performClick();
        Intent order = shadowOf(a).getNextStartedActivity();
        assertEquals(CheckOrderActivity.class.getName(), order.getComponent().getClassName());
        // The order screen receives the current status "否" as the "isVip" extra.
        assertEquals("否", order.getStringExtra("isVip"));
        CheckOrderActivity pay = Robolectric.buildActivity(CheckOrderActivity.class, order).setup().get();
        refused(pay, R.id.check_order_pay, "支付未完成");
        // A fresh UserActivity shows the name without any login, so the session outlives the
        // screen; the status is still "否" because paying was refused.
        UserActivity again = Robolectric.buildActivity(UserActivity.class).setup().get();
        Backend.idleUntil(() -> name.equals(text(again, R.id.user_name_textview)));
        assertEquals("否", text(again, R.id.user_money_textview));

        again.findViewById(R.id.about_me).performClick();
        assertEquals(AboutMeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void suggestionChecksThenPosts() {
        SuggestActivity a = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        refused(a, R.id.suggest_button, "建议不能空！");
        // 151 copies of 'a', one character over the 150 limit.
        type(a, R.id.suggest_edit, new String(new char[151]).replace('\0', 'a'));
        refused(a, R.id.suggest_button, "建议不能超过150个字符！");
        String suggest = "more news " + System.nanoTime();
        type(a, R.id.suggest_edit, suggest);
        type(a, R.id.suggest_code_edit, "x");
        refused(a, R.id.suggest_button, "验证码不正确！");
        // Copying the displayed code into the code field passes the check.
        type(a, R.id.suggest_code_edit, text(a, R.id.suggest_code_text));
        answered(a, R.id.suggest_button, "提交成功！");
        boolean kept = false;
        // Searches every form the stub has recorded for this suggestion, posted under the username
        // "匿名".
        for (Map<String, String> form : UserApi.SUGGESTIONS) {
            kept |= suggest.equals(form.get("suggest")) && "匿名".equals(form.get("username"));
        }
        assertTrue(kept);
    }

    @Test
    public void privacyPolicyAgreeAndDisagree() {
        AboutMeActivity.isAgree = true;
        ActivityController<HomePage> home = Robolectric.buildActivity(HomePage.class).setup();
        Intent policy = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AboutMeActivity.class.getName(), policy.getComponent().getClassName());
        Robolectric.buildActivity(AboutMeActivity.class, policy).setup().get()
                .findViewById(R.id.disagree_btn).performClick();
        // Pausing and resuming lets HomePage react to the policy screen; after disagreeing it
        // finishes.
        home.pause().resume();
        assertTrue(home.get().isFinishing());

        home = Robolectric.buildActivity(HomePage.class).setup();
        policy = shadowOf(home.get()).getNextStartedActivity();
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class, policy).setup().get();
        about.findViewById(R.id.agree_btn).performClick();
        // Agreeing stores 1 under "yinsi", and HomePage then stays open.
        assertEquals(1, about.getSharedPreferences("canonInfo", Context.MODE_PRIVATE).getInt("yinsi", 0));
        home.pause().resume();
        assertFalse(home.get().isFinishing());

        HomePage next = Robolectric.buildActivity(HomePage.class).setup().get();
        Intent started;
        // Drains every activity the third launch started and checks that none of them is the
        // policy screen.
        while ((started = shadowOf(next).getNextStartedActivity()) != null) {
            assertNotEquals(new ComponentName(next, AboutMeActivity.class), started.getComponent());
        }
    }
}
