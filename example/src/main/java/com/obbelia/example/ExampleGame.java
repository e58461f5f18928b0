package com.obbelia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvebex.gamebilling.api.GameInterface;

/**
 * Example game: uses the carrier game billing SDK directly. It starts the SDK (which reads its
 * Charge.xml and ConsumeCodeInfo.xml assets), shows the device id, buys the charge point the
 * "code" extra names by SMS ("force" true bills even when it is paid already) and shows the
 * outcome; its exit button leaves the game.
 */
public class ExampleGame extends Activity implements View.OnClickListener {

    public TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameInterface.initializeApp(this, "Example Game", "Example CP", "5550100");
        GameInterface.getInstance().setFirstActivity(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView device = new TextView(this);
        device.setId(3);
        device.setText("Device " + GameInterface.getDeviceId(true));
        layout.addView(device);
        layout.addView(button(1, "Buy"));
        layout.addView(button(2, "Exit"));
        result = new TextView(this);
        layout.addView(result);
        setContentView(layout);
    }

    private Button button(int id, String text) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 2) {
            GameInterface.exitApp();
            return;
        }
        GameInterface.doBillingBySms(getIntent().getStringExtra("code"), getIntent().getBooleanExtra("force", false),
                new GameInterface.BillingCallback() {
                    public void onBillingSuccess() {
                        result.setText("Paid");
                    }

                    public void onBillingFail() {
                        result.setText("Failed");
                    }
                });
    }
}
