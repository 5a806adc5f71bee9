/*
 * Boots the example installation once, then reads the instance over JMX. It checks that the
 * InstanceView bean is registered under the instance's raw name and reports that name, that it
 * lists at least one deployed application, and that at least one ApplicationView bean is
 * registered.
 */
package com.renrevia.infra.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.Instance;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;

/**
 * The booted instance shows itself over JMX: InstanceView and its applications are registered
 * in the MBean server and their attributes describe the instance.
 */
public class InstanceViewTest
{
	private static Instance instance;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		Execution.context();
		instance = Instance.getInstance();
	}

	@Test
	public void instanceIsShownOverJmx() throws Exception
	{
		MBeanServer mbs = ManagementUtil.getMBeanServer();
		// The object name joins the domain, the type and the raw name. If the view were registered
		// under any other name, isRegistered would return false and the test would stop there.
		ObjectName name = new ObjectName("RenreVia Instance:type=InstanceView,name=" + instance.getRawName());
		assertTrue(mbs.isRegistered(name));
		assertEquals(instance.getRawName(), mbs.getAttribute(name, "Name"));
		String[] apps = (String[]) mbs.getAttribute(name, "DeployedApplications");
		assertTrue(Arrays.asList(apps).toString(), apps.length > 0);
		assertTrue(mbs.queryNames(new ObjectName("RenreVia Instance:type=ApplicationView,*"), null).size() > 0);
	}
}
