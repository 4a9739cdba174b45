/*
 * The strategy that a dynamic MBean wrapper is built with to describe a bean and to read or write
 * its attributes by name.
 */
package com.jalnovia.hlog.comm.jmx;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;

public interface MBeanExportBuilder {
	
	public MBeanConstructorInfo[] exportCons(Object bean);//bean构造信息
	public MBeanAttributeInfo[] exportAttrs(Object bean);//attribute信息
	public Object getAttribute(Object bean, String attribute);//根据名称获取object属性
	public void setAttribute(Object bean, String attribute, Object value);//给指定object属性赋值
}
