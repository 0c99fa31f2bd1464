package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Play services' advertising-id client, which needs Play services on a device: it
 * answers one random id, made once per process.
 */
public class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    /**
     * Ignores the context and never throws, unlike Play services, which throws when called on the
     * main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
