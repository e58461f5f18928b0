package com.obbelia.example;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbelia.android.CmccBilling;
import com.obbelia.android.PaymentActivity;
import com.obbelia.android.PaymentRequestBuilder;
import com.obbelia.android.PaymentResponse;

/**
 * Example host app: one buy button, and the response of the last payment below it. The product
 * comes from the "product" extra; "consumable" false buys it once only. The service is the bundled
 * one unless the "service" and "secret" extras name another.
 * The "game" extra starts the carrier game billing SDK first, under that game name (as a game does
 * whose services bill through it).
 */
public class ExampleActivity extends PaymentActivity implements View.OnClickListener {

    TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("game") != null) {
            CmccBilling.initApp2(this, getIntent().getStringExtra("game"), "example");
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button buy = new Button(this);
        buy.setId(1);
        buy.setText("Buy");
        buy.setOnClickListener(this);
        result = new TextView(this);
        layout.addView(buy);
        layout.addView(result);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        String product = getIntent().getStringExtra("product");
        PaymentRequestBuilder request = new PaymentRequestBuilder().setDisplayString(product)
                .setProductName(product).setConsumable(getIntent().getBooleanExtra("consumable", true));
        if (getIntent().hasExtra("service")) {
            request.setService(getIntent().getStringExtra("service"), getIntent().getStringExtra("secret"));
        }
        makePayment(request.build());
    }

    private void show(String outcome, PaymentResponse response) {
        result.setText(outcome + ": status " + response.getBillingStatus() + ", product "
                + response.getProductName() + ", price " + response.getPriceAmount() + " "
                + response.getPriceCurrency() + ", payment code " + response.getPaymentCode());
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse response) {
        show("Paid", response);
    }

    @Override
    protected void onPaymentPending(PaymentResponse response) {
        show("Pending", response);
    }

    @Override
    protected void onPaymentFailed(PaymentResponse response) {
        show("Failed", response);
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse response) {
        show("Canceled", response);
    }

    @Override
    protected void onUseAlternativePaymentMethod(PaymentResponse response) {
        show("Use another payment method", response);
    }
}
