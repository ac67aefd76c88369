package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void demoCodeLoadsTheAppAndStartsTemplate() {
        Template template = startDemo();
        assertEquals("Volvo Demo", template.getSharedPreferences("demo", 0).getString("name", null));
    }
}
