/*
 * Declares a geo location monitor with paired request and release calls for monitoring and for
 * high accuracy, plus a change signal, visited location ids and disposal.
 */
package yo.lib.model.location.geo;

import java.util.ArrayList;

import rs.lib.mp.event.Signal;

import rs.lib.mp.event.AnimationEvent;

public interface IGeoLocationMonitor {
    void dispose();
    Signal<AnimationEvent> getOnLastGeoLocationChange();
    ArrayList<String> getVisitedLocationIds();
    void requestMonitoring();
    void releaseMonitoring();
    void requestHighAccuracy();
    void releaseHighAccuracy();
}
