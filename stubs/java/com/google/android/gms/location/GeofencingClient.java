// Stand-in for com.google.android.gms.location.GeofencingClient (Google Play services location),
// which hands geofences to the device's location service. Here the client keeps that service's
// part: the geofences registered per app with their PendingIntent, and the device's last known
// location. Tasks are the real play-services-tasks ones.
//
// Stand-in only (the device's part, for the host of a test or example):
//   GeofencingClient.moveDevice(context, location)  the device is now at location; every registered
//       geofence it entered or left whose transition types ask for it gets its transition sent to
//       its PendingIntent, one intent per PendingIntent and transition, as the location service does.
//   GeofencingClient.getRegisteredGeofences(context)  the request ids registered for the app.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adds and removes the app's geofences.
 */
public class GeofencingClient {

    /**
     * Status code of an add that would take the app over 100 geofences, as the location service
     * refuses it.
     */
    private static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    private static final int MAX_GEOFENCES = 100;

    /**
     * One location service per device; a test's application stands for its device.
     */
    private static final Map<Context, Device> DEVICES = new WeakHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A geofence with an id already registered replaces it. With an initial ENTER trigger, the
     * geofences the device is already inside are reported entered at once.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        List<Transition> transitions = new ArrayList<>();
        Location location;
        synchronized (DEVICES) {
            Device device = device(context);
            location = device.location;
            int added = 0;
            for (Geofence g : request.getGeofences()) {
                if (!device.registered.containsKey(g.getRequestId())) {
                    added++;
                }
            }
            if (device.registered.size() + added > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            for (Geofence g : request.getGeofences()) {
                Registration r = new Registration((Geofence.Builder.Circle) g, pendingIntent);
                r.inside = location == null ? null : r.contains(location);
                device.registered.put(g.getRequestId(), r);
                if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 && Boolean.TRUE.equals(r.inside)) {
                    addTransition(transitions, r, Geofence.GEOFENCE_TRANSITION_ENTER);
                }
            }
        }
        send(context, transitions, location);
        return Tasks.forResult(null);
    }

    /**
     * Removes every geofence registered with this PendingIntent.
     */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (DEVICES) {
            Iterator<Registration> it = device(context).registered.values().iterator();
            while (it.hasNext()) {
                if (it.next().pendingIntent.equals(pendingIntent)) {
                    it.remove();
                }
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Removes the listed geofences; ids not registered are passed over.
     */
    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (DEVICES) {
            device(context).registered.keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }

    /**
     * Stand-in only: the device is now at location. Geofences it entered or left report the
     * transitions they were registered for.
     */
    public static void moveDevice(Context context, Location location) {
        List<Transition> transitions = new ArrayList<>();
        synchronized (DEVICES) {
            Device device = device(context);
            device.location = location;
            for (Registration r : device.registered.values()) {
                boolean inside = r.contains(location);
                if (r.inside != null && r.inside != inside) {
                    addTransition(transitions, r, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
                }
                r.inside = inside;
            }
        }
        send(context, transitions, location);
    }

    /**
     * Stand-in only: the request ids of the geofences registered for the app, in the order added.
     */
    public static List<String> getRegisteredGeofences(Context context) {
        synchronized (DEVICES) {
            return new ArrayList<>(device(context).registered.keySet());
        }
    }

    private static Device device(Context context) {
        synchronized (DEVICES) {
            Context app = context.getApplicationContext();
            Device device = DEVICES.get(app);
            if (device == null) {
                device = new Device();
                DEVICES.put(app, device);
            }
            return device;
        }
    }

    /**
     * Groups the geofence into the transition of its PendingIntent, if it asked for that type.
     */
    private static void addTransition(List<Transition> transitions, Registration r, int type) {
        if ((r.geofence.transitionTypes & type) == 0) {
            return;
        }
        for (Transition t : transitions) {
            if (t.type == type && t.pendingIntent.equals(r.pendingIntent)) {
                t.geofences.add(r.geofence);
                return;
            }
        }
        Transition t = new Transition(r.pendingIntent, type);
        t.geofences.add(r.geofence);
        transitions.add(t);
    }

    private static void send(Context context, List<Transition> transitions, Location location) {
        for (Transition t : transitions) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, t.type);
            fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCES, t.geofences);
            fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                t.pendingIntent.send(context.getApplicationContext(), 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent no longer reaches the app; the location service drops it.
            }
        }
    }

    private static final class Device {
        final Map<String, Registration> registered = new LinkedHashMap<>();
        Location location;
    }

    private static final class Registration {
        final Geofence.Builder.Circle geofence;
        final PendingIntent pendingIntent;
        // Whether the device was inside at its last known location; null while none is known.
        Boolean inside;

        Registration(Geofence.Builder.Circle geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }

        boolean contains(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            return distance[0] <= geofence.radius;
        }
    }

    private static final class Transition {
        final PendingIntent pendingIntent;
        final int type;
        final ArrayList<Geofence> geofences = new ArrayList<>();

        Transition(PendingIntent pendingIntent, int type) {
            this.pendingIntent = pendingIntent;
            this.type = type;
        }
    }
}
