/*
 * Tests HotstopManager directly with a connected GoogleApiClient. Stored hotstops count as
 * unexpired only while they are younger than three hours. Adding and removing must keep the stored
 * list and the registered geofences the same set, and an unconnected client must make both calls
 * change nothing. Each test starts with the geofence map cleared and a newly connected client, and
 * storedInStep idles the main looper before it compares storage with the geofences.
 */
package com.dorlavex.core.f.hotstop;

import android.content.Context;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.SharedPreferenceHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules hotstops rest on: three-hour expiry, and the stored list and the geofences kept in step. */
public class HotstopManagerTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final HotstopManager manager = HotstopManager.getInstance();
    private GoogleApiClient client;

    @Before
    public void connect() throws Exception {
        HotstopsTest.freshProcess();
        client = new GoogleApiClient.Builder(app).addApi(LocationServices.API).build();
        client.connect();
        // Lets the connection finish before a test uses the client; HotstopManager changes nothing
        // while the client is not connected.
        shadowOf(getMainLooper()).idle();
    }

    private Hotstop hotstop(long stopRowId) {
        // Stop rows 1, 2 and 3 give the geofence ids "1001", "1002" and "1003" in the assertions
        // below.
        return new Hotstop(Helper.getInstance().getStopObjectForRowId(stopRowId, app));
    }

    private static List<String> ids(List<Hotstop> hotstops) {
        List<String> ids = new ArrayList<String>();
        for (Hotstop hotstop : hotstops) {
            ids.add(hotstop.getGeofenceId());
        }
        return ids;
    }

    /** Stored ids, after checking the geofences registered are the same ones. */
    private List<String> storedInStep() {
        shadowOf(getMainLooper()).idle();
        List<String> stored = ids(SharedPreferenceHelper.getHotstops(app));
        // The geofences are compared as a set, with no order; the stored list keeps its order for
        // the list assertions.
        assertEquals(new HashSet<String>(stored), LocationServices.GeofencingApi.getGeofences().keySet());
        return stored;
    }

    @Test
    public void unexpiredMeansYoungerThanThreeHours() throws Exception {
        Hotstop young = hotstop(1);
        // 10800000 ms is three hours, so one minute short of it stays live while exactly three
        // hours has expired; only "1001" is left.
        HotstopsTest.age(young, 10800000L - 60000L);
        Hotstop old = hotstop(2);
        HotstopsTest.age(old, 10800000L);
        SharedPreferenceHelper.setHotstops(app, Arrays.asList(young, old));
        assertEquals(Arrays.asList("1001"), ids(manager.getUnExpiredHotstops(app)));
    }

    @Test
    public void addAndRemoveKeepStoredListAndGeofencesInStepAndDropExpiredOnes() throws Exception {
        manager.addHotstop(app, hotstop(1), client);
        assertEquals(Arrays.asList("1001"), storedInStep());
        manager.addHotstop(app, hotstop(2), client);
        assertEquals(Arrays.asList("1001", "1002"), storedInStep());
        // Adding a stop that is already stored leaves a single entry and a single geofence.
        manager.addHotstop(app, hotstop(2), client);
        assertEquals(Arrays.asList("1001", "1002"), storedInStep());
        manager.removeHotstop(app, hotstop(1), client);
        assertEquals(Arrays.asList("1002"), storedInStep());

        // three hours on, the next add drops the expired one and its geofence
        List<Hotstop> stored = SharedPreferenceHelper.getHotstops(app);
        // After the removal the only stored item is "1002"; aging it and writing it back makes the
        // next add drop it along with its geofence.
        HotstopsTest.age(stored.get(0), 10800000L);
        SharedPreferenceHelper.setHotstops(app, stored);
        manager.addHotstop(app, hotstop(3), client);
        assertEquals(Arrays.asList("1003"), storedInStep());
        manager.removeHotstop(app, hotstop(3), client);
        assertEquals(Arrays.<String>asList(), storedInStep());
    }

    @Test
    public void withTheClientNotConnectedNothingChanges() throws Exception {
        manager.addHotstop(app, hotstop(1), client);
        storedInStep();
        client.disconnect();
        manager.addHotstop(app, hotstop(2), client);
        // Neither call may touch storage or the geofences while the client is disconnected, so
        // only "1001" remains.
        manager.removeHotstop(app, hotstop(1), client);
        assertEquals(Arrays.asList("1001"), storedInStep());
    }
}
