/*
 * Robolectric tests of the map screen, reached either from an item page's maps link with a last
 * GPS location already planted, or opened directly with no location and given one later across a
 * stop and restart. lastLocation puts a fix into the shadow LocationManager, which these tests
 * expect the screen to read when it starts. The default locale is saved in a field and put back
 * after each test, so the German locale set here does not leak into later tests.
 */
package com.torvemex.dobitv;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Read when JUnit builds the test instance, before any test changes it, so stopServices can
     * restore the original locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void stopServices() {
        Host.stopServices();
        Locale.setDefault(locale);
    }

    @Test
    public void mapsLinkShowsTheKeywordsPlacesNearTheLastLocation() {
        // A locale that writes decimal commas still sends the location as "lat,lng" with points.
        Locale.setDefault(Locale.GERMANY);
        lastLocation(37.5, 127.0);

        Intent page = new Intent().putExtra(BaseWebActivity.EXTRA_URL, "http://dobi.tv/item/I1");
        ItemActivity item = Host.launch(ItemActivity.class, page).get();
        // follow returning true means the app took the maps link itself rather than letting the
        // WebView load it.
        assertTrue(RoutingTest.follow(item, "http://maps.google.com/maps/?q=Cafe+Namu"));
        Intent maps = RoutingTest.started(item);
        assertEquals(MapsActivity_.class.getName(), maps.getComponent().getClassName());

        MapsActivity activity = Host.launch(MapsActivity_.class, maps).get();
        // The plus sign in q=Cafe+Namu is read as a space in the title.
        assertEquals("Cafe Namu", ((TextView) activity.findViewById(R.id.pageTitleText)).getText().toString());
        final GoogleMap map = activity.mMapFragment.getMap();
        // Markers arrive asynchronously, so the test waits for the first one before counting; two
        // places are expected, in this order.
        assertTrue(Host.waitUntil(() -> !map.getMarkers().isEmpty()));
        assertEquals(2, map.getMarkers().size());
        assertEquals("Cafe Namu Gangnam", map.getMarkers().get(0).getTitle());
        assertEquals("Cafe Namu Yeoksam", map.getMarkers().get(1).getTitle());
        assertEquals(127.037, map.getMarkers().get(1).getPosition().longitude, 1e-9);
        CameraPosition camera = map.getCameraPosition();
        // The camera centres on the planted last location (37.5, 127.0), not on a marker, and
        // stays zoomed out below 13.
        assertEquals(37.5, camera.target.latitude, 1e-9);
        assertEquals(127.0, camera.target.longitude, 1e-9);
        assertTrue(camera.zoom < 13);
    }

    static void lastLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time, so it reads as recent.
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void withoutALastLocationTheMapWaitsForTheNextConnect() {
        ActivityController<MapsActivity_> screen = Host.launch(MapsActivity_.class,
                new Intent().putExtra("keyword", "Cafe+Namu"));
        final GoogleMap map = screen.get().mMapFragment.getMap();
        // With no location the camera keeps zoom 2, compared exactly with a delta of 0.
        assertEquals(2f, map.getCameraPosition().zoom, 0f);

        lastLocation(37.5, 127.0);
        // Stopping and restarting is expected to make the screen read the newly planted location
        // and then load both markers.
        screen.pause().stop().restart().start().resume();
        assertTrue(Host.waitUntil(() -> map.getMarkers().size() == 2));
    }
}
