/*
 * Keeps one MBeanServer, either the JVM platform server or a private one created with serverName,
 * and registers beans on it as "serverName:name=SimpleName". It can also expose that server
 * through an RMI JMX connector. startServer creates the RMI registry and then starts the
 * connector, and stopServer stops both so the same port can be bound again. The registry and the
 * connector both listen only through the local-only socket factory.
 */
package com.jalnovia.hlog.comm.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * 类说明：服务器管理类，注册mbean并启动服务
 */
public class MBeanServerAgent{
	
	private static final int DEF_PORT = 13013;
	private static final int DEF_HTTP_PORT = 14014;
	private static final String DEF_SERV_NAME = "MBeanServerAgent";
	//没有认证，注册表和连接都只接受本机的连接；共用一个，重启时沿用同一端口的连接
	private static final RMIServerSocketFactory LOCAL_ONLY = new LocalServerSocketFactory();
	private MBeanServer mBeanServer;
	private String serverName;
	private JMXConnectorServer jmxConnServer;
	private Registry registry;
	/**
	 * When this is true, startServer publishes nothing and returns null.
	 */
	private boolean useJvmManagementFactory = false;
	
	public MBeanServerAgent() {
		this(DEF_SERV_NAME);
	}

	public MBeanServerAgent(String serverName) {
		this(serverName, false);
	}
	
	public MBeanServerAgent(String serverName,boolean useJvmManagementFactory) {
		this.serverName = serverName;
		this.useJvmManagementFactory = useJvmManagementFactory;
		if(useJvmManagementFactory){
			// The platform server is shared by the whole JVM, so beans registered here are visible
			// to its other users.
			mBeanServer = ManagementFactory.getPlatformMBeanServer();
		} else {
			mBeanServer = MBeanServerFactory.createMBeanServer(serverName);
		}
	}

	/**
	 * 导出mbean
	 */
	public boolean registerBean(Object bean){
		// Plain objects are wrapped with the default reflective builder before registration.
		DynamicMBean mbean = PrimpDynamicMBean.newDynamicMBean(bean);
		return registerMBean(mbean);
	}
	
	/**
	 * 导出mbean
	 * 
	 * @param bean
	 * @param builder
	 * @return
	 */
	public boolean registerBean(Object bean, MBeanExportBuilder builder) {
		DynamicMBean mbean = PrimpDynamicMBean.newDynamicMBean(bean, builder);
		return registerMBean(mbean);
	}
	
	/**
	 * 注册到MBeanServer,前面 <br>
	 * 1.用已经实现DynamicMBean接口的类原样返回 <br>
	 * 2.Dynamic普通bean通用实现DynamicMBean接口 
	 * 
	 * @param mbean 注册的Object,
	 * @return 是否注册成功
	 */
	public boolean registerMBean(Object mbean){
		if(mbean == null)
			return false;
		try {
			String simpleName = null;
			//如果已经实现mbean接口，默认就认为是可导出的，像tomcat，是自己配置的mbean
			if(mbean instanceof Dynamic){
				simpleName = ((Dynamic)mbean).getSimpleName();
			} else{
				simpleName = mbean.getClass().getSimpleName();
			}
			if(simpleName.endsWith("$")){
				simpleName = simpleName.substring(0,simpleName.length()-1);
			}
			// With the default server name and a Config bean, the resulting object name is
			// "MBeanServerAgent:name=Config".
			ObjectName objName = new ObjectName(serverName+":name="+simpleName);
			// If the name is already taken, the method returns true without registering this bean,
			// so a second bean with the same simple name is silently skipped.
			if(mBeanServer.isRegistered(objName)){
				return true;
			}
			mBeanServer.registerMBean(mbean, objName);
			return true;
		} catch (Exception e) {
			// Malformed names and registration errors are printed and reported as false.
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 启动服务器
	 */
	public String startServer() throws IOException{
		return startServer(DEF_PORT);
	}
	
	public void stopServer(){
		// The call does nothing if the server was never started.
		if(jmxConnServer == null)
			return;
		try {
			jmxConnServer.stop();
			// The forced unexport closes the registry even while calls are in progress, which
			// frees its port for a later startServer.
			UnicastRemoteObject.unexportObject(registry, true);//释放注册表端口，可再次启动
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 启动服务器
	 * 
	 * @param port 端口号
	 * @return 返回访问的url
	 * @throws IOException
	 */
	public String startServer(int port) throws IOException{
		if(mBeanServer!=null && !useJvmManagementFactory){
			// The registry has to exist first because the connector binds its stub into it under
			// /serverName when it starts. This call throws if the port is already in use.
			registry = LocateRegistry.createRegistry(port, null, LOCAL_ONLY);//必须先创建rmi注册表
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:"+port+"/"+serverName);
			// The connector's own remote object is passed the same local-only factory, so its
			// listening socket filters peers too.
			jmxConnServer =JMXConnectorServerFactory.newJMXConnectorServer(url, Collections.singletonMap(
					RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOCAL_ONLY),mBeanServer);
			jmxConnServer.start();
			return url.toString();
		}
		return null;
	}
	
	/**
	 * 只接受本机地址发起的连接，其他主机的连接直接关闭
	 */
	private static class LocalServerSocketFactory implements RMIServerSocketFactory{
		public ServerSocket createServerSocket(int port) throws IOException{
			return new ServerSocket(port){
				public Socket accept() throws IOException{
					while(true){
						Socket socket = super.accept();
						InetAddress address = socket.getInetAddress();
						// The accept call keeps looping: it returns a connection only from a
						// loopback address or an address assigned to a local interface, and it
						// closes any other connection before waiting again.
						if(address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null)
							return socket;
						socket.close();
					}
				}
			};
		}
	}
}
