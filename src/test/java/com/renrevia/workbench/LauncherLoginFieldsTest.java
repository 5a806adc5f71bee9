package com.renrevia.workbench;

import static org.junit.Assert.assertEquals;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.security.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The login window's field map keeps the AAS login fields' order: LoginListener builds its values
 * in the map's order and writes values[0] to wbAudit.log as the user of a failed login.
 * Headless, the window can't be built: the test allocates a Launcher and builds its fields alone.
 */
public class LauncherLoginFieldsTest {

    @Test
    public void theFieldMapKeepsTheLoginFieldsOrder() throws Exception {
        ExampleInstallation.use();
        Field[] fields = ArchExecution.context().aas().getLoginFields();

        // allocateInstance creates a Launcher without running its constructor, which would build
        // the window. Every field starts out null.
        java.lang.reflect.Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Launcher launcher = (Launcher) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Launcher.class);
        // This is the only field the test gives a value before buildLoginFields runs.
        launcher.mLoginValues = new Properties();
        launcher.buildLoginFields(fields);

        List<String> expected = new ArrayList<String>();
        // A login field need not get a widget, so the expected order is the AAS order kept only
        // for the names that are in the map.
        for (Field f : fields) {
            if (launcher.mFieldName2WidgetMap.containsKey(f.getName())) {
                expected.add(f.getName());
            }
        }
        // USER_ID has to come first, because values[0] is logged as the user of a failed login.
        assertEquals("USER_ID", expected.get(0));
        assertEquals(expected, new ArrayList<Object>(launcher.mFieldName2WidgetMap.keySet()));
    }
}
