/*
 * Chooses the device identifier sent to the server. The mode is read once from app manifest
 * meta-data and cached. It selects the raw ANDROID_ID, a salted MD5 of it, or an SDK-generated ID
 * from SdkIdStore. Whenever the ANDROID_ID is empty or its hash comes back empty, the SDK ID is
 * returned instead. The salt is the meta-data salt or, failing that, the package name, itself
 * MD5-hashed with a fixed prefix before use.
 */
package io.repro.android;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class DeviceIdProvider {
    /**
     * Asks DeviceIdModeResolver for the mode, which is cached after the first call, and dispatches
     * to the matching source.
     */
    static String getDeviceId() {
        DeviceIdModeResolver.IdMode mode = DeviceIdModeResolver.getMode();
        SdkLogger.logVerbose("Device ID mode: " + mode);

        String id;
        switch (mode) {
            case ANDROID_ID:      id = getAndroidId();       break;
            case ANDROID_ID_MD5:  id = getHashedAndroidId(); break;
            case UUID:            id = SdkIdStore.getSdkId();                   break;
            default:
                ReproAssert.fail("Invalid Device ID mode: fallback to UUID");
                id = SdkIdStore.getSdkId();
        }
        return id;
    }

    private static String getAndroidId() {
        String id = AndroidIdProvider.getAndroidId();
        if (id.isEmpty()) {
            ReproAssert.fail("Failed to get valid ANDROID_ID: fallback to UUID");
            id = SdkIdStore.getSdkId();
        }
        return id;
    }

    private static String getHashedAndroidId() {
        String id = AndroidIdProvider.getAndroidId();
        if (id.isEmpty()) {
            ReproAssert.fail("Failed to get valid ANDROID_ID: fallback to UUID");
            return SdkIdStore.getSdkId();
        }

        // The result is MD5(hex(MD5(prefix + raw salt)) + ANDROID_ID) as lowercase hex, 32
        // characters long.
        String hashed = Hasher.hash(
                id,
                DeviceIdSalt.getHashedSalt(),
                "MD5");
        if (hashed.isEmpty()) {
            ReproAssert.fail("Failed to compute hashed ANDROID_ID: fallback to UUID");
            return SdkIdStore.getSdkId();
        }
        return hashed;
    }

    static class DeviceIdModeResolver {
        enum IdMode {
            ANDROID_ID, ANDROID_ID_MD5, UUID
        }

        private static final IdMode defaultMode = IdMode.ANDROID_ID;
        private static IdMode cachedMode;

        /**
         * The default is stored before meta-data is read, so a failure leaves ANDROID_ID cached
         * and later calls skip the lookup. The newer mode key wins over the deprecated boolean. An
         * unknown mode name makes valueOf throw IllegalArgumentException, and a non-string value
         * yields null and a NullPointerException; both are caught.
         */
        static synchronized IdMode getMode() {
            if (cachedMode == null) {
                cachedMode = defaultMode;

                try {
                    Bundle metaData = ReproUtils.getMetaData();
                    if (metaData != null) {
                        if (metaData.containsKey("io.repro.android.DeviceID.Mode")) {
                            cachedMode = IdMode.valueOf(metaData.getString("io.repro.android.DeviceID.Mode"));
                        } else if (metaData.containsKey("io.repro.android.CollectAndroidId")) {
                            SdkLogger.logWarning("Found deprecated metadata 'io.repro.android.CollectAndroidId' in AndroidManifest.xml: use 'io.repro.android.DeviceID.Mode' instead.");
                            // Deprecated flag: true, or a value that is not a boolean, keeps
                            // ANDROID_ID, while false selects UUID.
                            cachedMode = metaData.getBoolean("io.repro.android.CollectAndroidId", true)
                                    ? IdMode.ANDROID_ID
                                    : IdMode.UUID;
                        }
                    }
                } catch (IllegalArgumentException | NullPointerException e) {
                    SdkLogger.logError("Failed to get DeviceID mode: fallback to " + defaultMode, e);
                }
            }
            return cachedMode;
        }
    }

    static class Hasher {
        /**
         * Null or empty input returns an empty string, which callers treat as failure. A non-null
         * salt is prepended, then the digest of the string's bytes is hex-encoded.
         */
        static String hash(String toHash, String salt, String algorithm) {
            if (toHash == null || toHash.isEmpty()) {
                ReproAssert.fail("Invalid input to hash computation");
                return "";
            }

            if (salt != null) {
                toHash = salt + toHash;
            }

            String raw;
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.update(toHash.getBytes());
                raw = toHex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                ReproAssert.fail("Failed to compute hash:", e);
                return "";
            }
            return raw;
        }

        /**
         * Masks each byte to 0..255 and left-pads it to two digits: byte -1 gives ff, and byte 10
         * gives a, padded to 0a. Every byte therefore yields exactly two characters.
         */
        private static String toHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for(byte b : bytes){
                String hx = Integer.toHexString(0xff & b);
                while(hx.length() < 2) {
                    hx = "0" + hx;
                }
                sb.append(hx);
            }
            return sb.toString();
        }
    }

    static class DeviceIdSalt {
        static String getHashedSalt() {
            return Hasher.hash("repro:" + getSalt(), "", "MD5");
        }

        /**
         * A salt key whose value is not a string makes getString return null, which logs a warning
         * and falls through to the package name. With no application info either, the result is
         * empty after a failed assertion.
         */
        private static String getSalt() {
            Bundle metaData = ReproUtils.getMetaData();
            if (metaData != null && metaData.containsKey("io.repro.android.DeviceID.Salt")) {
                String salt = metaData.getString("io.repro.android.DeviceID.Salt");
                if (salt != null) {
                    return salt;
                }

                SdkLogger.logWarning("Failed to get raw salt for hash: invalid meta-data 'io.repro.android.DeviceID.Salt'");
            }

            ApplicationInfo appInfo = ReproUtils.getCurrentApplicationInfo();
            if (appInfo != null) {
                String packageName = appInfo.packageName;
                if (packageName != null) {
                    return packageName;
                }
            }

            ReproAssert.fail("Failed to get raw salt for hash.");
            return "";
        }
    }
}
