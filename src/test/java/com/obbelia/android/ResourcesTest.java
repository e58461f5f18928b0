package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.obbelia.example.Phone;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import standin.PaymentServer;

/**
 * Strings, images and bundled files: the service's resource bundle, the resource path, the
 * translation the config names. The loaders keep their strings and translation in static fields,
 * so the translation tests run last.
 */
@RunWith(StandinRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {

    private Phone phone;

    private Phone open(String operator, String... extras) {
        phone = new Phone(operator, new PrintStream(OutputStream.nullOutputStream()));
        phone.buy("gold", true, extras);
        assertTrue(phone.waitFor(() -> phone.result().length() > 0 || phone.page() != null || phone.dialog() != null && phone.dialog().findViewById(4) != null, 20));
        return phone;
    }

    /** The bundle requests logged from that index on; another test's phone may still be fetching. */
    private static List<String> bundleRequests(PaymentServer server, int from) {
        List<String> requests = server.requests();
        return requests.subList(from, requests.size()).stream().filter(r -> r.contains("/in-app-library/android/svc-a.zip"))
                .collect(Collectors.toList());
    }

    /** How many handles this process holds open on files of that name (Linux's /proc). */
    private static long openHandles(String name) throws IOException {
        long open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().endsWith(File.separator + name) ? 1 : 0;
        }
        return open;
    }

    private static List<String> logs() {
        return ShadowLog.getLogsForTag("ObbeliaInApp").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The bundle's operator strings come before the shipped ones; it is kept (304) and dropped with the operator. */
    @Test
    public void bundleKeptAnswered304AndDroppedOnOperatorChange() throws Exception {
        PaymentServer server = Phone.server();
        // another locale than the other tests', so the string cache starts empty
        RuntimeEnvironment.setQualifiers("en-rGB");
        open("310260");
        assertTrue(phone.waitFor(() -> "2".equals(ResourceManager.getBundleVersion(phone.app)), 20));
        assertEquals("No state needed", ResourceManager.getString(phone.app, "cc_card_state_na"));
        assertEquals("Help", ResourceManager.getString(phone.app, "cc_help"));
        // each lookup closes the bundle zip it opened
        assertEquals(0, openHandles("obbelia_bundle.zip"));

        Obbelia.setLoggingEnabled(true);
        int kept = server.requests().size();
        open("310260");
        assertTrue(phone.waitFor(() -> logs().contains("Status 304 - Bundle not modified"), 20));
        Obbelia.setLoggingEnabled(false);
        assertTrue(bundleRequests(server, kept).stream().anyMatch(r -> r.contains("bundleversion=2")));
        assertEquals("2", ResourceManager.getBundleVersion(phone.app));

        int dropped = server.requests().size();
        open("311480");
        assertFalse(new File(ResourceManager.getBundlePath(phone.app)).exists());
        assertNull(ResourceManager.getBundleVersion(phone.app));
        assertTrue(phone.waitFor(() -> bundleRequests(server, dropped).stream().anyMatch(r -> r.contains("mcc=311")), 20));
        assertFalse(bundleRequests(server, dropped).stream().anyMatch(r -> r.contains("mcc=311") && r.contains("bundleversion")));
        assertFalse(logs().stream().anyMatch(m -> m.startsWith("Service fetch failed")));
    }

    /** The path is read back at the activity's start: the host's strings and its service.properties come from it. */
    @Test
    public void resourcePathReadAtActivityStart() throws Exception {
        Phone.server();
        Drawable bank = ResourceManager.getDrawable(RuntimeEnvironment.getApplication(), "bank");
        Obbelia.setResourcePath(RuntimeEnvironment.getApplication(), "/example_res");
        try {
            open("310260");
            assertEquals("Buy now", ((TextView) phone.dialog().findViewById(4)).getText().toString());
            assertEquals("Buy now", ResourceManager.getString(phone.app, "accept_and_buy"));
            // the image loaded under the old path is not served any more
            assertNotSame(bank, ResourceManager.getDrawable(phone.app, "bank"));
        } finally {
            Obbelia.setResourcePath(RuntimeEnvironment.getApplication(), "/obbelia_res/");
            ResourceManager.restoreResourcePath(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * A translation file that does not open, as a download cut off leaves it, is fetched again at
     * the next start; a newer translation then closes the zip it replaces.
     */
    @Test
    public void translationFileCutOffIsFetchedAgain() throws Exception {
        Phone.server();
        RuntimeEnvironment.setQualifiers("de-rDE");
        Files.write(ResourceLoader.getValuesFile(RuntimeEnvironment.getApplication(), 130901).toPath(), new byte[] { 'P', 'K' });
        String[] serviceT = { "service", "svc-t", "secret", "secret-t" };
        open("310260", serviceT);
        phone.cancelDialog();
        assertTrue(phone.finish(20));

        open("310260", serviceT);
        assertTrue(phone.waitFor(() -> "Mit der Telefonrechnung kaufen".equals(ResourceLoader.getString(phone.app, "accept_and_buy")), 20));
        // a newer translation closes the zip it replaces
        for (int version : new int[] { 130902, 130903 }) {
            Files.copy(ResourceManager.getTranslationFile(phone.app, 130901).toPath(),
                    ResourceManager.getTranslationFile(phone.app, version).toPath());
            ResourceManager.updateTranslations(phone.app, version);
        }
        assertEquals(0, openHandles("obbelia_values130902.zip"));
    }

    /**
     * The config names translation 130901: its zip is fetched and its strings win, picked by
     * language and operator with English for the keys German lacks.
     */
    @Test
    public void translationFromConfigPickedByLocaleAndOperator() throws Exception {
        Phone.server();
        RuntimeEnvironment.setQualifiers("de-rDE");
        String[] serviceT = { "service", "svc-t", "secret", "secret-t" };
        open("310260", serviceT);
        assertTrue(phone.waitFor(() -> "Mit der Telefonrechnung kaufen".equals(ResourceLoader.getString(phone.app, "accept_and_buy")), 20));
        phone.cancelDialog();
        assertTrue(phone.finish(20));

        open("310260", serviceT);
        assertEquals("gold | $0.99 bezahlen | Charged to your phone bill | [Mit der Telefonrechnung kaufen] [More info]",
                phone.screen());
        assertEquals("Mit der Telefonrechnung kaufen", ResourceManager.getString(phone.app, "accept_and_buy"));
        assertEquals("NULL", ResourceLoader.getString(phone.app, "no_such_string"));
        assertNull(ResourceLoader.getDrawable(phone.app, "no_such_image"));
    }
}
