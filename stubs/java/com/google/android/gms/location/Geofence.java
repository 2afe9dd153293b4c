// Stand-in for com.google.android.gms.location.Geofence (Google Play services location). Only the
// members the project calls; the built geofence keeps its circle so that GeofencingClient can tell
// when the device crosses it.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * A circular region whose enter and exit transitions are reported to the app.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    long NEVER_EXPIRE = -1L;

    String getRequestId();

    class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Taken and not modelled: geofences registered with the stand-in do not expire.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Taken and not modelled: the stand-in reports a transition as soon as the device crosses.
         */
        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            return this;
        }

        public Geofence build() {
            return new Circle(requestId, latitude, longitude, radius, transitionTypes);
        }

        /**
         * The geofence as the location service holds it, and as a transition intent carries it.
         */
        static final class Circle implements Geofence, Serializable {

            final String requestId;
            final double latitude;
            final double longitude;
            final float radius;
            final int transitionTypes;

            Circle(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
                this.requestId = requestId;
                this.latitude = latitude;
                this.longitude = longitude;
                this.radius = radius;
                this.transitionTypes = transitionTypes;
            }

            @Override
            public String getRequestId() {
                return requestId;
            }
        }
    }
}
