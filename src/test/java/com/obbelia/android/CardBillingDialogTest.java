package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obbelia.android.lib.model.FieldsAction;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.android.lib.model.ServiceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** A type-4 (card) service: the processing dialog, then the card dialogs the service hands over. */
@RunWith(StandinRunner.class)
public class CardBillingDialogTest {

    private ObbeliaActivity activity;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObbeliaActivity.class)
                .putExtra(ObbeliaActivity.EXTRA_SERVICE_ID, "svc-card").putExtra(ObbeliaActivity.EXTRA_APP_SECRET, "secret")
                .putExtra(ObbeliaActivity.EXTRA_PRODUCT_NAME, "gold")
                .putExtra(ObbeliaActivity.EXTRA_PRICE_AMOUNT, "4.99").putExtra(ObbeliaActivity.EXTRA_PRICE_CURRENCY, "EUR");
        activity = Robolectric.buildActivity(ObbeliaActivity.class, intent).setup().get();
        ServiceConfig service = new ServiceConfig("svc-card", "secret");
        service.addPrice(new ServiceSettings());
        service.setIsDcb(4);
        activity.onLoaded(service);
    }

    private Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void handOver(String name, Map params, Map actions) {
        activity.onPaymentError(new CcbActionDialogBuilder(activity.service, name, params, actions));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardDialogsOpenFromTypeFourService() {
        Dialog processing = shown();
        String processing1 = ResourceLoader.getString2(activity, "processing1");
        assertEquals(processing1, ((TextView) processing.findViewById(1)).getText().toString());
        // Card payments show no further processing messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(processing1, ((TextView) processing.findViewById(1)).getText().toString());

        Map params = new HashMap();
        params.put("price_amount", "4.99");
        params.put("price_currency", "EUR");
        handOver("setup_account", params, null);
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals("Pay 4.99 EUR", ((TextView) shown().findViewById(8)).getText().toString());

        // The add-card dialog's state button opens the state list; a pick shows on the button.
        Map fields = new HashMap();
        fields.put("card_number", "");
        fields.put("card_holder_state", "");
        fields.put("card_holder_zip", "");
        Map actions = new HashMap();
        actions.put("confirm", new FieldsAction("confirm", fields, null, null, null));
        handOver("add_credit_card", null, actions);
        Dialog card = shown();
        assertEquals(View.INVISIBLE, card.findViewById(1007).getVisibility());
        assertEquals(ResourceLoader.getString2(activity, "cc_card_state"),
                ((TextView) card.findViewById(1005)).getText().toString());
        card.findViewById(1005).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog states = (AlertDialog) shown();
        shadowOf(states).clickOnItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CA", ((TextView) card.findViewById(1005)).getText().toString());
        assertEquals("CA", activity.dcbDialog.getParam("__state__"));
        assertEquals(View.VISIBLE, card.findViewById(1007).getVisibility());
    }

    @Test
    public void stepAnswersOfAnotherSessionAreIgnored() {
        handOver("verify_cvv", null, null);
        activity.onActionReady(new FieldsAction("confirm", null, null, null, "Card declined"), activity.message,
                activity.sessionId + 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onActionReady(new FieldsAction("confirm", null, null, null, "Card declined"), activity.message,
                activity.sessionId);
        assertEquals("Card declined", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() != null);
    }
}
