/*
 * Boots MediationManager against a StandInServer that serves src/test/resources/mediate.json, with
 * two StandInAdNetwork instances named Alpha and Beta. It also offers a polling wait for
 * Robolectric tests. The public static networks are replaced on every start, so tests see the ones
 * from the latest run.
 */
package app.banner.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.fyber.fairbid.mediation.MediationManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInAdNetwork;
import standin.StandInServer;

/**
 * Starts the library as an app does, against the stand-in server and networks.
 */
public final class Harness {

    public static StandInAdNetwork alpha;
    public static StandInAdNetwork beta;

    private Harness() {
    }

    public static StandInServer start() throws Exception {
        StandInServer server = start(0);
        // Blocks for up to ten seconds until the first configuration response arrives; if it does
        // not, get throws out of start.
        MediationManager.getInstance().mediationConfig.firstResponse.get(10, TimeUnit.SECONDS);
        return server;
    }

    /**
     * Starts without waiting for the configuration; /mediate first fails the given number of times.
     */
    public static StandInServer start(int mediateFailures) throws Exception {
        StandInServer server = new StandInServer(0, "src/test/resources/mediate.json");
        // Set before MediationManager starts, so the failures apply from the first /mediate call.
        server.mediateFailures.set(mediateFailures);
        alpha = new StandInAdNetwork("Alpha", Color.RED);
        beta = new StandInAdNetwork("Beta", Color.BLUE);
        MediationManager.getInstance().start(RuntimeEnvironment.getApplication(), server.url(), alpha, beta);
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(10000, condition);
    }

    public static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round idles the main looper so that work posted since the last check runs
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // One last check after the deadline fails the test with a message instead of returning
        // silently.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
