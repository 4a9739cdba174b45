/*
 * Exercises MBeanServerAgent end to end through one real JMX connection, opened on a free port
 * before any test and shared by all of them. The nested classes cover field flags (writable,
 * read-only, shielded), a class-wide read-only flag, marked and unmarked operations with the event
 * callback, a custom MBeanExportBuilder, and a class name ending in '$'. The tests expect object
 * names of the form agent name, ":name=", class name, and cover null and repeated registration,
 * the platform-server agent, stopping, and refusal of a client on another host.
 */
package com.jalnovia.hlog.comm.jmx;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.BeforeClass;
import org.junit.Test;

/*******************************************************************************
 * class:经MBeanServerAgent注册bean，并通过jmx连接访问
 *******************************************************************************/
public class MBeanServerAgentTest {

	@AnnotationMBean(describle = "计数器")
	public static class Plain {
		@AnnotationMBeanField(describle = "次数")
		int count = 1;
		@AnnotationMBeanField(describle = "版本", write = false)
		String version = "v1";
		@AnnotationMBeanField(describle = "密码", shield = true)
		String secret = "s";
	}

	/**
	 * Class-level write=false; the test expects the unannotated field level to be exported yet not
	 * writable.
	 */
	@AnnotationMBean(write = false)
	public static class Locked {
		int level = 5;
	}

	/**
	 * Has no AnnotationMBean; add and fail are marked operations while reset is not, so invoking
	 * reset remotely must fail.
	 */
	public static class Counter implements IMBeanAttributeEvent {
		int count;
		Object eventBean;
		String eventMethod;

		@AnnotationMBeanEvent
		public int add(int n) {
			return count += n;
		}

		@AnnotationMBeanEvent
		public void fail() {
			throw new IllegalStateException("fail");
		}

		public void reset() {
			count = 0;
		}

		public void happen(Object bean, String methodName) {
			eventBean = bean;
			eventMethod = methodName;
		}
	}

	/**
	 * The test expects this class under the name "Odd", without the '$'.
	 */
	public static class Odd$ {
		int n;
	}

	/**
	 * One agent serves every test, so registrations pile up in the same server whatever order the
	 * tests run in.
	 */
	private static MBeanServerAgent agent = new MBeanServerAgent("T");
	private static MBeanServerConnection conn;

	@BeforeClass
	public static void connect() throws Exception {
		conn = JMXConnectorFactory.connect(
				new JMXServiceURL(agent.startServer(freePort())))
				.getMBeanServerConnection();
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the operating system choose an unused port, which is released again
		// for the JMX server to bind.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Returns null when the name is absent, which the shielded-field check relies on.
	 */
	private static MBeanAttributeInfo attr(MBeanInfo info, String name) {
		for (MBeanAttributeInfo a : info.getAttributes()) {
			if (a.getName().equals(name)) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void fieldsAreReadAndSetOverConnection() throws Exception {
		Plain bean = new Plain();
		assertTrue(agent.registerBean(bean));
		ObjectName name = new ObjectName("T:name=Plain");
		MBeanInfo info = conn.getMBeanInfo(name);
		assertEquals("计数器", info.getDescription());
		assertNull(attr(info, "secret"));
		assertTrue(attr(info, "count").isWritable());
		assertFalse(attr(info, "version").isWritable());

		// A direct field change is visible on the next remote read, showing reads go to the live
		// object.
		bean.count = 7;
		assertEquals(7, conn.getAttribute(name, "count"));
		conn.setAttribute(name, new Attribute("count", 9));
		assertEquals(9, bean.count);
		// Setting a read-only field must throw AttributeNotFoundException and leave the field
		// unchanged.
		try {
			conn.setAttribute(name, new Attribute("version", "v2"));
			fail();
		} catch (AttributeNotFoundException e) {
			assertEquals("v1", bean.version);
		}
		try {
			conn.getAttribute(name, "secret");
			fail();
		} catch (AttributeNotFoundException e) {
		}

		// The shielded secret is dropped from the bulk read; in the bulk write only count
		// succeeds, so the result holds one attribute.
		AttributeList got = conn.getAttributes(name, new String[] { "count", "secret" });
		assertEquals(1, got.size());
		AttributeList set = conn.setAttributes(name, new AttributeList(Arrays.asList(
				new Attribute("count", 3), new Attribute("version", "v3"), new Attribute("secret", "x"))));
		assertEquals(1, set.size());
		assertEquals(3, bean.count);
		assertEquals("v1", bean.version);
		assertEquals("s", bean.secret);
	}

	@Test
	public void readOnlyClassRefusesEverySet() throws Exception {
		Locked bean = new Locked();
		agent.registerBean(bean);
		ObjectName name = new ObjectName("T:name=Locked");
		assertFalse(attr(conn.getMBeanInfo(name), "level").isWritable());
		try {
			conn.setAttribute(name, new Attribute("level", 6));
			fail();
		} catch (AttributeNotFoundException e) {
			assertEquals(5, bean.level);
		}
	}

	@Test
	public void markedMethodIsInvokedAndEventCalled() throws Exception {
		Counter bean = new Counter();
		agent.registerBean(bean);
		ObjectName name = new ObjectName("T:name=Counter");
		// Only add and fail are exported; reset lacks the annotation.
		assertEquals(2, conn.getMBeanInfo(name).getOperations().length);
		// The signature "int" matches the primitive parameter, and 3 is boxed for transport.
		assertEquals(3, conn.invoke(name, "add", new Object[] { 3 }, new String[] { "int" }));
		assertEquals(3, bean.count);
		assertSame(bean, bean.eventBean);
		assertEquals("add", bean.eventMethod);

		try {
			// Null parameters and signature mean a parameterless call; reset is not an operation,
			// so the count must stay 3.
			conn.invoke(name, "reset", null, null);
			fail();
		} catch (ReflectionException e) {
			assertEquals(3, bean.count);
		}
		try {
			conn.invoke(name, "fail", null, null);
			fail();
		} catch (MBeanException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	@Test
	public void ownBuilderServesAttributes() throws Exception {
		final Map<String, Object> store = new HashMap<String, Object>();
		store.put("value", "a");
		// Attributes come only from this map, so the bean's own field n is not exported and
		// reading it fails.
		MBeanExportBuilder builder = new MBeanExportBuilder() {
			public MBeanConstructorInfo[] exportCons(Object bean) {
				return new MBeanConstructorInfo[0];
			}

			public MBeanAttributeInfo[] exportAttrs(Object bean) {
				return new MBeanAttributeInfo[] { new MBeanAttributeInfo("value",
						"java.lang.String", "值", true, true, false) };
			}

			public Object getAttribute(Object bean, String attribute) {
				return store.get(attribute);
			}

			public void setAttribute(Object bean, String attribute, Object value) {
				store.put(attribute, value);
			}
		};
		Odd$ bean = new Odd$();
		assertTrue(agent.registerBean(bean, builder));
		ObjectName name = new ObjectName("T:name=Odd");
		assertEquals("a", conn.getAttribute(name, "value"));
		conn.setAttribute(name, new Attribute("value", "b"));
		assertEquals("b", store.get("value"));
		try {
			conn.getAttribute(name, "n");
			fail();
		} catch (AttributeNotFoundException e) {
		}
	}

	@Test
	public void registerMBeanHandlesNullAndRepeats() throws Exception {
		assertFalse(agent.registerMBean(null));
		Plain bean = new Plain();
		assertTrue(agent.registerBean(bean));
		// Registering the same bean again must still report success.
		assertTrue(agent.registerBean(bean));
		assertTrue(conn.isRegistered(new ObjectName("T:name=Plain")));
	}

	@Test
	public void jvmAgentUsesPlatformServer() throws Exception {
		// With true the agent registers on the platform MBeanServer, and startServer is expected
		// to return null.
		MBeanServerAgent jvm = new MBeanServerAgent("TP", true);
		assertTrue(jvm.registerBean(new Plain()));
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
				new ObjectName("TP:name=Plain")));
		assertNull(jvm.startServer(freePort()));
	}

	@Test
	public void stoppedServerRefusesConnections() throws Exception {
		MBeanServerAgent stopped = new MBeanServerAgent("TS");
		JMXServiceURL url = new JMXServiceURL(stopped.startServer(freePort()));
		// Connecting once first proves the server was reachable before it is stopped.
		JMXConnectorFactory.connect(url).close();
		stopped.stopServer();
		try {
			JMXConnectorFactory.connect(url);
			fail();
		} catch (IOException e) {
		}
	}

	//另一个网络命名空间当作其他主机；需要root和ip命令，否则跳过
	@Test
	public void otherHostIsRefused() throws Exception {
		// Builds a network namespace joined by a veth pair to act as another host, then runs the
		// main below as a client from each side.
		int port = freePort();
		MBeanServerAgent local = new MBeanServerAgent("TL");
		local.startServer(port);
		String client = System.getProperty("java.home") + "/bin/java -cp target/test-classes:target/classes "
				+ MBeanServerAgentTest.class.getName() + " ";
		try {
			// If the namespace cannot be created, e.g. without root or the ip command, the test is
			// skipped rather than failed.
			assumeTrue(run("ip netns add jmxtest && ip link add jmxa type veth peer name jmxb netns jmxtest"
					+ " && ip addr add 10.201.0.1/24 dev jmxa && ip link set jmxa up"
					+ " && ip -n jmxtest addr add 10.201.0.2/24 dev jmxb && ip -n jmxtest link set jmxb up") == 0);
			assertEquals(0, run(client + "127.0.0.1 " + port));
			// The same client from inside the namespace, reaching the host address over the veth
			// link, must exit non-zero.
			assertNotEquals(0, run("ip netns exec jmxtest " + client + "10.201.0.1 " + port));
		} finally {
			// Cleanup always runs; ';' lets the namespace deletion run even if removing the link
			// fails.
			run("ip link del jmxa; ip netns del jmxtest");
			local.stopServer();
		}
	}

	private static int run(String command) throws Exception {
		// Runs through sh so the && chains work; inheritIO shows the child's output, and the exit
		// code is returned.
		return new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
	}

	//在另一个命名空间里运行：列出注册表
	public static void main(String[] args) throws Exception {
		// Run in a child JVM: list throws if the registry is unreachable, so the process exits
		// non-zero.
		LocateRegistry.getRegistry(args[0], Integer.parseInt(args[1])).list();
	}
}
