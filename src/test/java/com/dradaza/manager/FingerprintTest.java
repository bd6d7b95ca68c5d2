/*
 * Robolectric test of fingerprint login. It turns on fingerprint hardware, one enrolled
 * fingerprint and a secure keyguard, then registers `DeviceKeyStore` under the provider name
 * "AndroidKeyStore" so the app's key generation and key lookups reach it. The flow runs in order:
 * the sensor is refused before any login, a password login and logout store the credentials, an
 * invalidated key is tried, and then a recreated screen receives a failed and a successful scan.
 * The provider is removed after the test; its static `key` and `invalidated` fields are not reset.
 */
package com.dradaza.manager;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FingerprintTest extends AppTest {
    @After
    public void removeKeyStore() {
        // Security providers are process-wide, so a provider left registered would affect later
        // tests.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void fingerprintLogsInWithTheStoredCredentials() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // `addProvider` puts the provider last in preference order. Lookups that name
        // "AndroidKeyStore" still find it.
        Security.addProvider(new DeviceKeyStore());

        App app = loginScreen();
        assertEquals(View.VISIBLE, app.findViewById(R.id.ibFingerPrint).getVisibility());
        app.findViewById(R.id.ibFingerPrint).performClick();
        // No credentials are stored before the first login, so the sensor button only shows a
        // toast.
        assertEquals("Please Login once to enable this Feature.", toast());
        login(app, "auditor", "audit123");
        Dashboard dashboard = next(app, Dashboard.class);
        dashboard.findViewById(R.id.ivLogout).performClick();
        // This starts the activity the logout launched and keeps its controller so the screen can
        // be recreated later.
        ActivityController<App> screen = Robolectric.buildActivity(App.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        App rotated = screen.get();

        // A key invalidated by a new enrolment: the panel shows, and Cancel closes it
        DeviceKeyStore.invalidated = true;
        rotated.findViewById(R.id.ibFingerPrint).performClick();
        // With the key invalidated, the panel still opens and Cancel closes it.
        click(rotated, "Cancel");
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.ibFingerPrint).getVisibility());
        DeviceKeyStore.invalidated = false;

        // Rotated with the panel open: only the new screen answers the sensor
        rotated.findViewById(R.id.ibFingerPrint).performClick();
        // `recreate` destroys the old instance, as a rotation would. The panel opened on `rotated`
        // belongs to that old instance.
        app = screen.recreate().get();
        app.findViewById(R.id.ibFingerPrint).performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.llFingerPrint).getVisibility());
        // A failed scan only shows a toast; the panel stays open for another try.
        sensor.authenticationFails();
        assertEquals("Fingerprint not matched", toast());
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        // The Dashboard is started after a delay, so a second of looper time passes before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(app, Dashboard.class);
        // The user id comes from the credentials stored at the password login.
        assertEquals("3f9a1c7e52b04d18", App.sUser);
        // The old instance starts nothing, so its sensor callback did not act.
        assertNull(shadowOf(rotated).getNextStartedActivity());
    }

    /** The device's key store, which Robolectric lacks: keeps the one AES key the app generates. */
    public static class DeviceKeyStore extends Provider {
        /**
         * These fields are static because the key store framework creates `Generator` and `Store`
         * itself, by class name. They share state only through these fields.
         */
        static SecretKey key;
        /**
         * When set, `engineGetKey` throws `KeyPermanentlyInvalidatedException`.
         */
        static boolean invalidated;

        DeviceKeyStore() {
            // The provider name must be "AndroidKeyStore" for lookups by that name to find it.
            // Each `put` maps a service type and algorithm to a class name that is created by
            // reflection, so the classes need to be public static with no-argument constructors.
            super("AndroidKeyStore", "1", "device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        /** Throws what the device's key store throws for an invalidated key, which engineGetKey may not declare. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> void raise(Throwable t) throws T { throw (T) t; }

        public static class Generator extends KeyGeneratorSpi {
            /**
             * Every init form is ignored; the generated key has the same fixed size whatever is
             * asked for.
             */
            protected void engineInit(SecureRandom random) {}
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {}
            protected void engineInit(int keysize, SecureRandom random) {}
            /**
             * Each generation replaces the shared key with a new 16-byte AES key.
             */
            protected SecretKey engineGenerateKey() { return key = new SecretKeySpec(new byte[16], "AES"); }
        }

        public static class Store extends KeyStoreSpi {
            /**
             * The alias and password are ignored. This returns the last generated key, or null if
             * none has been generated.
             */
            public Key engineGetKey(String alias, char[] password) {
                if (invalidated) DeviceKeyStore.<RuntimeException>raise(new KeyPermanentlyInvalidatedException());
                return key;
            }
            /**
             * Loading does nothing, so `load(null)` succeeds.
             */
            public void engineLoad(InputStream stream, char[] password) {}
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
            /**
             * Setting an entry is ignored; only generation sets the key.
             */
            public void engineSetKeyEntry(String alias, Key k, char[] password, Certificate[] chain) {}
            public void engineSetKeyEntry(String alias, byte[] k, Certificate[] chain) {}
            public void engineSetCertificateEntry(String alias, Certificate cert) {}
            public void engineDeleteEntry(String alias) {}
            /**
             * No aliases are listed even when a key exists, while the presence checks below answer
             * yes for any alias once there is a key.
             */
            public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
            public boolean engineContainsAlias(String alias) { return key != null; }
            public int engineSize() { return key == null ? 0 : 1; }
            public boolean engineIsKeyEntry(String alias) { return key != null; }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public void engineStore(OutputStream stream, char[] password) {}
        }
    }
}
