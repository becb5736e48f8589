import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void midletOpensItsCanvasInTheHeadlessDevice() throws Exception {
        GameHarness.start();
        assertNotNull(GameHarness.get("midlet"));
        assertTrue(GameHarness.current() instanceof GameCanvas);
    }
}
