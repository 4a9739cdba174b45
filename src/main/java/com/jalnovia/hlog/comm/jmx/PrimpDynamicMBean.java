/*
 * A static factory that wraps a plain object in a Dynamic together with an MBeanExportBuilder. The
 * one-argument form creates a DefMBeanExportBuilder on first use and reuses that same instance for
 * every later call.
 */
package com.jalnovia.hlog.comm.jmx;

import java.util.Map;
import java.util.WeakHashMap;

import javax.management.DynamicMBean;

/**
 * 类说明：为普通bean创建Dynamic包装的DynamicMBean
 */
public abstract class PrimpDynamicMBean {
	
	private static Map<Class, Class> classPool = new WeakHashMap<Class, Class>();

	private static MBeanExportBuilder mbeanExportBuilder = null;

	private static void init(){
	}

	/**
	 * 以默认的桥接方式创建
	 * 
	 * @param object
	 * @return
	 */
	public static DynamicMBean newDynamicMBean(Object object){
		if(mbeanExportBuilder == null){
			mbeanExportBuilder = new DefMBeanExportBuilder();
		}
		return newDynamicMBean(object, mbeanExportBuilder);
	}
	
	public static DynamicMBean newDynamicMBean(Object object,MBeanExportBuilder builder) {
		return new Dynamic(object, builder);
	}
	
}
