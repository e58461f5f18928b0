/*
 * Checks two things: how service-config XML turns into direct carrier billing actions, and how
 * those actions drive card billing. The tests cover parsing and the bundle round trip, a started
 * ObbeliaService that hands the add-card dialog to its listener and then bills, a
 * CreditCardProcessor fed three service configs in turn, and a card step's reply. Work that ends
 * up on the main looper is reached through idleUntil, which idles the looper between short sleeps.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obbelia.android.lib.model.CreditCardProcessor;
import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 001's action types in the service config, the card processor of a ccb service, a card step's reply. */
@RunWith(StandinRunner.class)
public class CardActionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Both parsers read a stream, so the XML text is handed over as its UTF-8 bytes.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps the given action elements in a complete response for svc-card: a ccb operator, one
     * 4.99 EUR price and info and legal texts. An empty string gives a service with no actions.
     */
    private ServiceConfig config(String actions) throws Exception {
        return new ResponseParser(context, "svc-card", "secret").parse(xml(
                "<mobile_inapp_response version=\"8.0\"><status code=\"0\"/><service id=\"svc-card\">"
                + "<country timeout=\"60\"/><operator billing_type=\"ccb\"/>"
                + "<prices><price amount=\"4.99\" currency=\"EUR\" code=\"C1\"/></prices>"
                + "<info_text><english>Info</english></info_text><legal_text><english>Terms</english></legal_text>"
                + "<direct_carrier_billing>" + actions + "</direct_carrier_billing></service></mobile_inapp_response>"));
    }

    /**
     * A predefined add_credit_card dialog that carries its price as a param and nests a confirm
     * http_request as its follow-up action.
     */
    private static final String CARD_DIALOG = "<action type=\"ui_predefined\" name=\"add_credit_card\">"
            + "<params><param name=\"price_amount\" value=\"4.99\"/></params><actions>"
            + "<action type=\"http_request\" name=\"confirm\" method=\"POST\" url=\"https://api.payments.example/card\"/>"
            + "</actions></action>";

    @Test
    public void eachActionTypeIsMadeAndSurvivesTheServiceBundle() throws Exception {
        // Seven actions in a fixed order; the types array below must list their classes in that
        // same order.
        String actions = CARD_DIALOG
                + "<action type=\"http_request\" name=\"start\" url=\"https://a.payments.example/c\" response=\"CCB_XML\"/>"
                + "<action type=\"http_request\" name=\"notify\" url=\"https://a.payments.example/d\" response=\"DCB_XML\"/>"
                + "<action type=\"payment\" name=\"paid\" status=\"ok\"/>"
                + "<action type=\"mo\" name=\"sms\" shortcode=\"12345\" content=\"BUY\"/>"
                + "<action type=\"ui_prompt\" name=\"pin\" param=\"pin\"/>"
                + "<action type=\"ui_dialog\"><text>Confirm</text></action>";
        ServiceConfig parsed = config(actions);
        assertEquals(4, parsed.getBillingType());
        // The mapping the test expects: an http_request whose response is CCB_XML becomes the
        // lib.model HttpRequestAction, one with DCB_XML becomes this package's HttpRequestAction,
        // ui_prompt becomes ProcessingAction and ui_dialog becomes DcbDialogAction.
        Class[] types = { PredefinedAction.class, com.obbelia.android.lib.model.HttpRequestAction.class,
                HttpRequestAction.class, PaymentAction.class, MoAction.class, ProcessingAction.class,
                DcbDialogAction.class };
        // Bundling drains the parsed copy, as the activity's hand-over to the service does.
        ServiceConfig restored = new ServiceConfig(context, config(actions).toBundle());
        // Each pollDcbAction removes the head action, so the parsed copy and the restored copy are
        // compared in lockstep, position by position.
        for (Class type : types) {
            assertEquals(type, parsed.pollDcbAction().getClass());
            assertEquals(type, restored.pollDcbAction().getClass());
        }
    }

    @Test
    public void cardServicePaysThroughTheCardProcessor() throws Exception {
        // The anonymous listener cannot assign outer locals, so it writes into one-element arrays.
        final DialogWrapper[] handed = new DialogWrapper[1];
        final Message[] paid = new Message[1];
        ServiceConfig service = config(CARD_DIALOG);
        // The config goes in as a bundle under the SERVICE extra, and the service is started with
        // start id 1.
        ServiceController<ObbeliaService> controller = Robolectric.buildService(ObbeliaService.class).create()
                .withIntent(new Intent().putExtra("com.obbelia.android.extra.SERVICE", service.toBundle()))
                .startCommand(0, 1);
        ObbeliaService obbelia = controller.get();
        obbelia.setListener(new ListCallback() {
            public void onPaymentError(DialogWrapper dialog) { handed[0] = dialog; }
            public void onPriceList(OfferItem[] prices) { }
            public void onPayment(Message message) { paid[0] = message; }
            public void onPaymentStatus(com.obbelia.android.lib.model.HttpRequestAction a, Message m, int code) { }
            public void onPaymentError(PaymentException error) { }
        });
        // The message uses the first price (4.99 EUR), user-1 and product gold.
        Message message = new MessageBuilder(service).withPriceAt(0).withUserId("user-1").withProduct("gold", 0).build();
        obbelia.processMessage(message);

        assertTrue(idleUntil(() -> handed[0] != null));
        // The handed dialog is the builder for the predefined action; it keeps that action's name
        // and its price_amount param.
        assertEquals("add_credit_card", ((CcbActionDialogBuilder) handed[0]).name);
        assertEquals("4.99", handed[0].getParams().get("price_amount"));
        Thread.sleep(300); // the card thread waits for the user's answer
        // A paid/ok PaymentAction stands in for the user finishing the card dialog; after it, the
        // listener must receive a billed message.
        obbelia.handleAction(new PaymentAction("paid", "ok"));
        assertTrue(idleUntil(() -> paid[0] != null));
        assertEquals(Obbelia.MESSAGE_STATUS_BILLED, paid[0].getBillingStatus());
        controller.destroy();
    }

    @Test
    public void cardProcessorEndsWithoutAServiceAndRunsAgainAfterAFailedStep() throws Exception {
        final Message[] paid = new Message[1];
        // The processor is started directly, without a service, so the first loop round runs with
        // no service loaded.
        CreditCardProcessor processor = new CreditCardProcessor();
        processor.start(context, DatabaseManager.getInstance(context));
        processor.setListener(new ListCallback() {
            public void onPaymentError(DialogWrapper dialog) { }
            public void onPriceList(OfferItem[] prices) { }
            public void onPayment(Message message) { paid[0] = message; }
            public void onPaymentStatus(com.obbelia.android.lib.model.HttpRequestAction a, Message m, int code) { }
            public void onPaymentError(PaymentException error) { }
        });
        // no service given yet, then one whose first step cannot reach its server, then one that pays
        String[] actions = { null, "<action type=\"http_request\" name=\"start\" url=\"http://127.0.0.1:1/\"/>",
                "<action type=\"payment\" name=\"paid\" status=\"ok\"/>" };
        // Every round builds a fresh message, and idleUntil waits for onPayment to report that
        // exact instance. The first round (no service) and the second (unreachable port 1) must
        // still end with a callback before the third round can pay.
        for (String action : actions) {
            ServiceConfig service = config(action == null ? "" : action);
            if (action != null) {
                processor.onServiceLoaded(service);
            }
            final Message message = new MessageBuilder(service).withPriceAt(0).withUserId("user-1").withProduct("gold", 0).build();
            processor.onPaymentLoaded(message);
            assertTrue(idleUntil(() -> paid[0] == message));
        }
        // Only the last round's message has to be billed.
        assertEquals(Obbelia.MESSAGE_STATUS_BILLED, paid[0].getBillingStatus());
        processor.reset();
    }

    /**
     * Gives up after 100 rounds; each round idles the main looper and sleeps 50 ms, so about five
     * seconds of real time. The condition is checked once more at the end.
     */
    private static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void cardStepReplyGivesTitleMessageAndNextStep() throws Exception {
        // A bare config from id and secret, with no parsed prices; the message is built from it
        // with nothing added.
        ServiceConfig service = new ServiceConfig("svc-card", "secret");
        Message payment = new MessageBuilder(service).build();
        // The lib.model ResponseParser reads one step's reply and writes its payment status into
        // the message passed to it.
        com.obbelia.android.lib.model.ResponseParser reply =
                new com.obbelia.android.lib.model.ResponseParser(context, service, payment);
        // A failed, final payment in the reply must set the message's status to FAILED, alongside
        // the title, message, track details and next action it reports.
        reply.parse(xml("<response><title>Card</title><message>Card added</message>"
                + "<track_details>t-1</track_details><action type=\"ui_predefined\" name=\"verify_cvv\"/>"
                + "<payment status=\"failed\" final=\"true\"/></response>"));
        assertEquals("Card", reply.getTitle());
        assertEquals("Card added", reply.getMessage());
        assertEquals("t-1", reply.getTrackDetails());
        assertEquals("verify_cvv", reply.getNextAction().getName());
        assertEquals(Obbelia.MESSAGE_STATUS_FAILED, payment.getBillingStatus());
    }
}
