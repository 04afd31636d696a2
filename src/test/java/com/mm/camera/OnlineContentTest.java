/*
 * Two tests of remote configuration share process-wide statics, which the @Before method resets so
 * each starts empty. The first starts the StandIns servers and opens the settings and plan
 * screens, which load in the background, so it polls with StandIns.await for up to 20 seconds
 * before asserting and then inspects the requests StandIns recorded. The second calls
 * SampleDiskCache.parseConfig directly, with no network, on three bad inputs.
 */
package com.mm.camera;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import app.activation.Telemetry;
import app.camera.BillingPeriod;
import app.camera.ContactConfigLoader;
import app.camera.PaymentChannel;
import app.camera.PurchaseCatalog;
import app.camera.SampleDiskCache;
import app.camera.SupportContact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Online content: the settings screen loads the support contact from the contact
 * configuration stand-in and stores it; SampleDiskCache loads the commerce catalogue from the
 * samples host's stand-in; a configuration that carries a credential or a non-boolean switch is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineContentTest {
    /**
     * These static fields persist between tests in one process; clearing them keeps a cached
     * catalogue, a telemetry instance or a fetch flag left set from the earlier test from changing
     * this one.
     */
    @Before
    public void freshProcess() {
        Telemetry.instance = null;
        SampleDiskCache.INSTANCE.state = null;
        ContactConfigLoader.fetchInProgress.set(false);
    }

    @Test
    public void contactAndCatalogueLoadFromTheirStandIns() throws Exception {
        StandIns.start();
        Activity main = StandIns.startConsented();
        // The camera screen's settings entry starts the settings screen with this intent.
        StartScreen.launch(SettingsActivity.class, new Intent(main, SettingsActivity.class));
        // Until the settings screen's fetch has stored a contact, loadContact gives an empty
        // email, so the await ends only once that fetch has landed.
        StandIns.await(() -> !ContactConfigLoader.loadContact(main).email.isEmpty(), 20000);
        SupportContact contact = ContactConfigLoader.loadContact(main);
        assertEquals("123456789", contact.qq);
        assertEquals("support@vendor.example", contact.email);

        ProActivity pro = (ProActivity) StartScreen.launch(ProActivity.class, new Intent(main, ProActivity.class));
        // The plan screen fills the shared cache's state when the catalogue arrives; it is cast to
        // PurchaseCatalog to read plans and payment channels.
        StandIns.await(() -> SampleDiskCache.INSTANCE.state != null, 20000);
        PurchaseCatalog catalog = (PurchaseCatalog) SampleDiskCache.INSTANCE.state;
        assertEquals("pro_annual", catalog.planFor(BillingPeriod.ANNUAL).planCode);
        assertNotNull(catalog.paymentMethodFor(PaymentChannel.ALIPAY));
        String requests = String.join("\n", StandIns.received());
        // The matched text follows the recorder's JSON field order (host, method, uri), so each
        // check proves one host received the bootstrap-config GET.
        assertTrue(requests.contains("\"host\":\"www.vendor.example\",\"method\":\"GET\",\"uri\":\"/api/v1/client/bootstrap-config"));
        assertTrue(requests.contains("\"host\":\"www.photo-app.example\",\"method\":\"GET\",\"uri\":\"/api/v1/client/bootstrap-config"));
    }

    @Test
    public void configurationsWithCredentialsOrLooseSwitchesAreRefused() {
        String secret = "{\"commerce\":{\"enabled\":false,\"purchase_model\":\"none\",\"products\":[],\"payment_channels\":[]},"
                + "\"extra\":{\"api_key\":\"x\"}}";
        String loose = "{\"commerce\":{\"enabled\":\"true\"}}";
        // A valid commerce block with an api_key under extra, an enabled given as the string
        // "true", and a blank body must each throw IOException with the billing_invalid_response
        // message.
        for (String config : new String[]{secret, loose, " "}) {
            assertEquals("billing_invalid_response", assertThrows(IOException.class,
                    () -> SampleDiskCache.parseConfig(config, "https://www.photo-app.example")).getMessage());
        }
    }
}
