/*
 * Checks arrival predictions fetched through PredictionsHelper against the inherited feed, whose
 * clock a test may fix. arrivals fails with the carried exception's message unless the result is
 * error-free, then returns the wrapped list. seconds collects each prediction's seconds string so
 * two fetches can be compared. One test fixes the clock and checks route-at-stop and by-stop
 * arrivals, then checks that moving the clock three minutes changes the seconds. Other tests pin
 * the error messages for unknown stops and read a route message from XML.
 */
package com.dorlavex.core.nextbus;

import android.content.Context;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.nextbus.data.CommandMessages;
import com.dorlavex.core.nextbus.webservice.PredictionsHelper;

import org.junit.After;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;
import org.robolectric.RuntimeEnvironment;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Arrivals through PredictionsHelper, NBRestClient and the feed replacement. */
public class PredictionsTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void realTime() {
        // The clock goes back to system UTC after each test, so a fixed clock cannot carry over
        // into later tests.
        feed.setClock(Clock.systemUTC());
    }

    private static List<Prediction> arrivals(PredictionsResult result) {
        assertTrue(result.getE().getMessage(), result.isErrorFree());
        // Callers get the predictions list only after the error check has passed.
        return result.getPredictionsWrapper().predictions;
    }

    private static List<String> seconds(List<Prediction> predictions) {
        List<String> seconds = new ArrayList<String>();
        for (Prediction prediction : predictions) {
            seconds.add(prediction.seconds);
        }
        return seconds;
    }

    @Test
    public void arrivalsForARouteAtAStopAndForAStopFollowTheClock() {
        Clock morning = Clock.fixed(Instant.parse("2024-05-06T12:00:00Z"), ZoneOffset.UTC);
        // Every arrival below is measured from 12:00:00 UTC.
        feed.setClock(morning);

        // Route id 1 and stop id 8 must resolve to route B41 and stop 1008, as the loop asserts.
        List<Prediction> routeAtStop = arrivals(PredictionsHelper.getPredictionsForRouteAndStop(context, 1, 8));
        assertFalse(routeAtStop.isEmpty());
        for (Prediction prediction : routeAtStop) {
            assertEquals("B41", prediction.routeTag);
            assertEquals("1008", prediction.stopTag);
            // An arrival 5 minutes after the fixed time has an epochTime 300000 ms later, which
            // gives 300 seconds. Integer division drops any part of a second.
            long secondsLeft = (Long.parseLong(prediction.epochTime) - morning.millis()) / 1000;
            assertEquals(secondsLeft, Long.parseLong(prediction.seconds));
        }

        Set<String> routesAtStop = new TreeSet<String>();
        for (Prediction prediction : arrivals(PredictionsHelper.getPredictionsForStop(context, 8))) {
            routesAtStop.add(prediction.routeTag);
        }
        // The TreeSet sorts the tags and removes repeats, so the string depends only on which
        // routes appear.
        assertEquals("[B41, B44]", routesAtStop.toString());

        // The same query three minutes later must give a different list of seconds, which shows
        // the countdown follows the feed's clock.
        feed.setClock(Clock.offset(morning, Duration.ofMinutes(3)));
        List<Prediction> later = arrivals(PredictionsHelper.getPredictionsForRouteAndStop(context, 1, 8));
        assertNotEquals(seconds(routeAtStop), seconds(later));
    }

    @Test
    public void unknownStopTakesTheErrorPath() {
        // Stop id 999 does not resolve, so the error message quotes null where a stop tag would
        // be.
        PredictionsResult routeAtStop = PredictionsHelper.getPredictionsForRouteAndStop(context, 1, 999);
        assertFalse(routeAtStop.isErrorFree());
        assertEquals("Stop \"null\" is not a valid stop for route \"B41\".", routeAtStop.getE().getMessage());

        // This string overload sends the stop id as given, and the error names the brooklyn
        // agency.
        PredictionsResult byStopId = PredictionsHelper.getPredictionsForStop(context, "99999");
        assertFalse(byStopId.isErrorFree());
        assertEquals("stopId \"99999\" is not a valid stop id for agency \"brooklyn\".", byStopId.getE().getMessage());
    }

    @Test
    public void aMessageReadsTheRouteItIsConfiguredForWithItsStops() throws Exception {
        // With strict set to false, the Persister skips XML content that CommandMessages does not
        // map.
        CommandMessages.Route.Message message = new Persister().read(CommandMessages.class,
                "<body><route tag=\"B41\"><message id=\"7\" priority=\"Normal\" sendToBuses=\"false\">"
                        + "<routeConfiguredForMessage tag=\"B41\"><stop tag=\"1008\" title=\"Flatbush Av/Nostrand Av\"/>"
                        + "</routeConfiguredForMessage><text>Detour</text></message></route></body>", false)
                .getRoutes().get(0).getMessages().get(0);
        // The nested routeConfiguredForMessage element must bind its own tag and its list of
        // stops.
        assertEquals("B41", message.getRouteConfiguredForMessage().getTag());
        assertEquals("1008", message.getRouteConfiguredForMessage().getStops().get(0).getTag());
    }
}
