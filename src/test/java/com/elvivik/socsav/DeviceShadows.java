package com.elvivik.socsav;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two points where Robolectric's context differs from a device's, which the app's jobs meet (set for every test in
 * robolectric.properties).
 */
public class DeviceShadows {

    private static final Set<BroadcastReceiver> UNREGISTERED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<BroadcastReceiver, Boolean>()));

    /**
     * Starts services as the system does: the service gets the intent's data as it was at the start (the system
     * parcels it then), not the very objects, so a later change to one (each sort page sets the parameters of one
     * shared request object before starting its load) does not reach a service started before. Result receivers,
     * the callbacks, stay as they are. A receiver that is unregistered is remembered (see Receiver).
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            Intent copy = new Intent(service);
            Bundle extras = service.getExtras();
            for (String key : extras != null ? extras.keySet() : new HashSet<String>()) {
                Object value = extras.get(key);
                if (value instanceof Parcelable && !(value instanceof ResultReceiver)) {
                    Parcel p = Parcel.obtain();
                    p.writeParcelable((Parcelable) value, 0);
                    p.setDataPosition(0);
                    copy.putExtra(key, (Parcelable) p.readParcelable(value.getClass().getClassLoader()));
                    p.recycle();
                }
            }
            return super.startService(copy);
        }

        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            UNREGISTERED.remove(receiver);
            return super.registerReceiver(receiver, filter);
        }

        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
            UNREGISTERED.remove(receiver);
            return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
        }

        @Implementation
        @Override
        protected void unregisterReceiver(BroadcastReceiver receiver) {
            super.unregisterReceiver(receiver);
            UNREGISTERED.add(receiver);
        }
    }

    /** A broadcast sent while a receiver was registered is not delivered once it is unregistered, as on a device. */
    @Implements(BroadcastReceiver.class)
    public static class Receiver extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            if (!UNREGISTERED.contains(real)) {
                super.onReceive(context, intent, abort);
            }
        }
    }
}
