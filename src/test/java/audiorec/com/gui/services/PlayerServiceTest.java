/*
 * Builds the player service under Robolectric and checks that onCreate alone sets the static
 * running flag and starts the foreground with an attached notification.
 */
package audiorec.com.gui.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older player service goes foreground with its playing notification as it is created. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    @Test
    public void startsInTheForeground() {
        // create() runs only onCreate, with no start command or binding after it.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();

        assertTrue(PlayerService.running);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
    }
}
