/*
 * Registers one annotated counter bean with an agent named "Example", starts its JMX server and
 * prints the returned URL, then blocks until standard input yields a line or closes, and stops the
 * server. Counter exposes count as writable, version as read-only and secret as shielded, and add
 * as an operation; after a remote add succeeds, Dynamic.invoke calls happen with the method name.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.jalnovia.hlog.comm.jmx.AnnotationMBean;
import com.jalnovia.hlog.comm.jmx.AnnotationMBeanEvent;
import com.jalnovia.hlog.comm.jmx.AnnotationMBeanField;
import com.jalnovia.hlog.comm.jmx.IMBeanAttributeEvent;
import com.jalnovia.hlog.comm.jmx.MBeanServerAgent;

/*******************************************************************************
 * class:示例，注册一个bean并通过jmx服务导出，标准输入读到一行后停止
 *******************************************************************************/
public class Example {

	@AnnotationMBean(describle = "示例计数器")
	public static class Counter implements IMBeanAttributeEvent {
		@AnnotationMBeanField(describle = "计数")
		int count = 0;

		@AnnotationMBeanField(describle = "版本", write = false)
		String version = "1.0";

		@AnnotationMBeanField(describle = "密码", shield = true)
		String secret = "hidden";

		@AnnotationMBeanEvent
		public int add(int n) {
			count += n;
			return count;
		}

		public void happen(Object bean, String methodName) {
			System.out.println("event: " + methodName);
		}
	}

	public static void main(String[] args) throws Exception {
		MBeanServerAgent agent = new MBeanServerAgent("Example");
		agent.registerBean(new Counter());
		// The first argument, when given, must be a decimal port; otherwise Integer.parseInt
		// throws NumberFormatException before any server starts.
		String url = args.length > 0 ? agent.startServer(Integer.parseInt(args[0]))
				: agent.startServer();
		System.out.println(url);
		//读到一行或输入关闭后停止
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		agent.stopServer();
		System.exit(0);
	}
}
