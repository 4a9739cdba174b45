/*
 * A callback that receives the bean and the name of the method that ran.
 */
package com.jalnovia.hlog.comm.jmx;

public interface IMBeanAttributeEvent {
	
	public void happen(Object bean, String methodName);//执行方法的回调函数
}
