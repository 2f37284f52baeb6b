// Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services (no registry serves it).
// A plain sign-in on the device: connect() succeeds once the user has signed in through the resolution of a
// failed connection (SignInActivity); until then it fails with SIGN_IN_REQUIRED and that resolution.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public interface GoogleApiClient {

    /** Starts connecting; the outcome arrives later on the main thread, as onConnected or onConnectionFailed. */
    void connect();

    void disconnect();

    boolean isConnected();

    boolean isConnecting();

    Context getContext();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** The stand-in serves the Plus sign-in only, whatever API is added. */
        public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /** The stand-in's sign-in covers every scope. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            // No API check here: the real build() throws IllegalArgumentException when addApi was
            // never called.
            return new Client(context, connectionCallbacks, failedListeners);
        }
    }

    final class Client implements GoogleApiClient {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks;
        private final List<OnConnectionFailedListener> failedListeners;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile boolean connected;
        private volatile boolean connecting;
        private int attempt;

        private Client(Context context, List<ConnectionCallbacks> connectionCallbacks,
                       List<OnConnectionFailedListener> failedListeners) {
            this.context = context;
            this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
            this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
        }

        @Override
        public synchronized void connect() {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            final int thisAttempt = ++attempt;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishConnect(thisAttempt);
                }
            });
        }

        private void finishConnect(int thisAttempt) {
            synchronized (this) {
                if (!connecting || thisAttempt != attempt) {
                    return;
                }
                connecting = false;
                // Success depends only on a stored account name; the real client binds to Google
                // Play services and signs in through it.
                connected = SignInActivity.getAccountName(context) != null;
            }
            if (connected) {
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            } else {
                Intent signIn = new Intent(context, SignInActivity.class);
                PendingIntent resolution = PendingIntent.getActivity(context, 0, signIn,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(result);
                }
            }
        }

        @Override
        public synchronized void disconnect() {
            connected = false;
            connecting = false;
            attempt++;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
