/*
 * Keeps this device's license state in SharedPreferences, sealed with an AES-GCM key from the
 * Android keystore and bound to a hashed device id as associated data. The constructor derives
 * that id and tries to open the stored envelope; a failure sets storageFailed instead of throwing,
 * and later checks report it. Activation consumes a one-time nonce made by createNonce, verifies
 * the server lease through BillingLicense, and stores the key, the lease and a clock offset.
 * checkLease verifies against the corrected wall clock and the elapsedRealtime tick, and moves the
 * stored last-seen time forward from time to time.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class LicenseVault {
        public final SharedPreferences prefs;
        public final String deviceId;
        /**
         * Decrypted license object. It stays empty when nothing is stored or opening failed, and
         * it is replaced only after a successful save.
         */
        public JSONObject state = new JSONObject();
        public boolean storageFailed;
        /**
         * Single-use nonce from createNonce and its elapsedRealtime stamp. activate clears both
         * before verifying, so each nonce serves one attempt.
         */
        public String nonce = "";
        public long nonceTime;
        /**
         * Joined with the device id and bound as GCM associated data, so an envelope opens only
         * under the same package and Android ID it was sealed with.
         */
        private static final String DEVICE_DOMAIN = "oneplus-billing-offline/native-vault-v2:";

        public LicenseVault(Context context) throws Exception {
            prefs = context.getSharedPreferences("native-license-v2", Context.MODE_PRIVATE);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // With no Android ID of at least eight characters there is no device identity, so
            // construction fails outright.
            if (androidId == null || androidId.length() < 8) throw new Exception("Device identity unavailable.");
            // The id is android- followed by the SHA-256 of package name, colon and Android ID,
            // written as 64 lowercase hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder("android-");
            for (byte b : digest) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            deviceId = value.toString();
            // When nothing has been saved yet, state stays empty and storageFailed stays false.
            String sealed = prefs.getString("sealed", null);
            if (sealed != null) {
                try {
                JSONObject envelope = new JSONObject(sealed);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The stored IV and a 128-bit tag length must match what saveState used; a
                // different device id, key or ciphertext makes doFinal fail the tag check.
                cipher.init(Cipher.DECRYPT_MODE, getVaultKey(), new GCMParameterSpec(128, Base64.getDecoder().decode(envelope.getString("iv"))));
                cipher.updateAAD((DEVICE_DOMAIN + deviceId).getBytes(StandardCharsets.UTF_8));
                state = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(envelope.getString("ciphertext"))), StandardCharsets.UTF_8));
                } catch(Exception storageError) {
                    // An unreadable vault is reported through the status checks instead of failing here.
                    storageFailed = true;
                }
            }
        }

        /**
         * Returns the keystore AES key under a fixed alias, creating a 256-bit GCM key without
         * padding on first use.
         */
        public static SecretKey getVaultKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            String alias = "brilerel-billing-license-v2";
            if (!ks.containsAlias(alias)) {
                KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                gen.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256).setRandomizedEncryptionRequired(true).build());
                gen.generateKey();
            }
            return (SecretKey) ks.getKey(alias, null);
        }

        public final void saveState(JSONObject next) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed because the key requires randomized encryption; the cipher picks
            // one, and getIV reads it back for the envelope.
            cipher.init(Cipher.ENCRYPT_MODE, getVaultKey());
            cipher.updateAAD((DEVICE_DOMAIN + deviceId).getBytes(StandardCharsets.UTF_8));
            byte[] ciphertext = cipher.doFinal(next.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject envelope = new JSONObject()
                    .put("iv", Base64.getEncoder().encodeToString(cipher.getIV()))
                    .put("ciphertext", Base64.getEncoder().encodeToString(ciphertext));
            // commit writes synchronously and reports failure; a failure becomes an exception, so
            // the in-memory state does not change when the write did not happen.
            if (!prefs.edit().putString("sealed", envelope.toString()).commit())
              throw new Exception("Secure license storage could not be saved.");
            // state and storageFailed change only after a successful write, so a save clears an
            // earlier open failure.
            state = next;
            storageFailed = false;
        }

        /**
         * Turns 32 random bytes into a 64-character hex nonce and stamps it with elapsedRealtime,
         * replacing any earlier nonce. It is synchronized with activate, so the nonce cannot
         * change during a verification.
         */
        public final synchronized JSONObject createNonce() throws Exception {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder value = new StringBuilder();
            for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            nonce = value.toString();
            nonceTime = SystemClock.elapsedRealtime();
            return new JSONObject().put("nonce", nonce);
        }

        public final synchronized JSONObject buildNonceRequest() throws Exception {
            // The request from BillingLicense carries the device id and a fresh nonce, which the
            // next activate call consumes.
            return BillingLicense.buildActivationRequest(deviceId, createNonce().getString("nonce"));
        }

        public final synchronized void setPaymentClaim(String nextClaim) throws Exception {
            // An empty string is accepted and clears the claim; anything else must be exactly 64
            // lowercase hex digits.
            if (!nextClaim.isEmpty() && !nextClaim.matches("[a-f0-9]{64}")) throw new Exception("Invalid payment claim.");
            if (storageFailed) throw new Exception("Secure storage unavailable. Activate online first.");
            // Copies state through its JSON text so a failed save leaves the current object as it
            // was.
            JSONObject next = new JSONObject(state.toString());
            next.put("paymentClaim", nextClaim);
            saveState(next);
        }

        public final synchronized JSONObject activate(String key, JSONObject lease) throws Exception {
            long wall = System.currentTimeMillis(), tick = SystemClock.elapsedRealtime();
            // The nonce is taken and cleared before verification, so a failed or repeated
            // activation cannot use it again.
            String usedNonce = nonce; long usedNonceTime = nonceTime; nonce = ""; nonceTime = 0;
            JSONObject verified = BillingLicense.verifyActivation(key, lease, deviceId, usedNonce, usedNonceTime, tick);
            // A rejected lease returns the verifier's result without writing anything.
            if (!verified.optBoolean("allowed")) return verified;
            long trusted = verified.getLong("trustedNow");
            // When the old vault could not be opened, a fresh object replaces it instead of a
            // copy, so any earlier payment claim is dropped.
            JSONObject next = storageFailed ? new JSONObject() : new JSONObject(state.toString());
            // timeOffset is the trusted time minus the local wall clock. For example, trusted
            // 1,000,000 and wall 990,000 store 10,000, which is later added to the wall clock.
            // subtractExact throws on overflow instead of wrapping. lastWall and lastTick record
            // this moment as the reference that later checks receive.
            next.put("key", key).put("lease", lease).put("timeOffset", Math.subtractExact(trusted, wall))
                    .put("lastWall", trusted).put("lastTick", tick);
            saveState(next);
            return verified;
        }

        public final synchronized JSONObject checkLease() throws Exception {
            if (storageFailed) return new JSONObject().put("allowed", false)
                    .put("error", "Secure license storage could not be opened. Activate online again; your business records are retained.");
            long wall = System.currentTimeMillis(), tick = SystemClock.elapsedRealtime();
            // The corrected time is the wall clock plus the stored offset, or the wall clock alone
            // when no offset has been saved; addExact throws on overflow.
            long free = Math.addExact(wall, state.optLong("timeOffset", 0));
            JSONObject result = BillingLicense.verifyLicense(state.optString("key", ""), state.optJSONObject("lease"),
                    deviceId, free, state.optLong("lastWall", 0), tick, state.optLong("lastTick", 0), false);
            // The reference is rewritten only after a passing check and only once the corrected
            // time is more than 30 seconds past lastWall, so most checks do not write storage.
            if (result.optBoolean("allowed") && free - state.optLong("lastWall", 0) > 30_000) {
                JSONObject next = new JSONObject(state.toString());
                // The new lastWall is the larger of the corrected time and the old lastWall plus
                // the elapsed ticks. For example, lastWall 100,000, lastTick 5,000, tick 65,000
                // and free 135,000 give max(135,000, 160,000) = 160,000. A tick below lastTick
                // adds nothing.
                next.put("lastWall", Math.max(free, state.optLong("lastWall", 0) + (tick >= state.optLong("lastTick", 0) ? tick - state.optLong("lastTick", 0) : 0)))
                        .put("lastTick", tick);
                saveState(next);
            }
            return result;
        }

        /**
         * Always includes the device id, but blanks the key, lease and claim when the vault could
         * not be opened. checkLease runs on every call and may save a new reference time.
         */
        public final synchronized JSONObject buildStatus() throws Exception {
            return new JSONObject().put("device", deviceId).put("key", storageFailed ? "" : state.optString("key", ""))
                    .put("lease", storageFailed ? JSONObject.NULL : state.opt("lease")).put("paymentClaim", storageFailed ? "" : state.optString("paymentClaim", "")).put("check", checkLease());
        }
    }
