package com.calrirex.listen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the payment screen (not a billing service): it shows the amount and the VIP state
 * it was given, and its pay button always answers unpaid. It never makes anyone VIP.
 */
public class CheckOrderActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_order);
        ((TextView) findViewById(R.id.title)).setText("充值");
        ImageView left = (ImageView) findViewById(R.id.left);
        left.setOnClickListener(this);
        ((TextView) findViewById(R.id.check_order_money)).setText("充值" + HomePage.money + "元成为VIP");
        ((TextView) findViewById(R.id.check_order_vip)).setText("VIP：" + getIntent().getStringExtra("isVip"));
        Button pay = (Button) findViewById(R.id.check_order_pay);
        pay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.check_order_pay:
                Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
