import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
    @Test
    public void midletOpensItsCanvasInTheHeadlessDevice() throws Exception {
        GameHarness.start();
        assertNotNull(GameHarness.get("midlet"));
        assertEquals("GameCanvas", GameHarness.current().getClass().getName());
    }
}
