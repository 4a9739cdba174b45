/*
 * Adapts any plain object to DynamicMBean. Attribute and constructor metadata, and every attribute
 * read and write, are delegated to an MBeanExportBuilder. Operations are the bean's public methods
 * marked AnnotationMBeanEvent, found anew by reflection on each call. Every attribute access first
 * checks the name against the builder's exported list, so names the builder omits are reported as
 * not found. After an operation succeeds, a bean implementing IMBeanAttributeEvent is told which
 * operation ran.
 */
package com.jalnovia.hlog.comm.jmx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/*******************************************************************************
 * class:普通bean通用的DynamicMBean包装，bean的读写都经过MBeanExportBuilder
 *******************************************************************************/
public class Dynamic implements DynamicMBean {

	/**
	 * Both fields are fixed at construction; the builder is asked again on every request, so
	 * nothing about the bean is cached here.
	 */
	private Object bean;
	private MBeanExportBuilder builder;

	public Dynamic(Object bean, MBeanExportBuilder builder) {
		this.bean = bean;
		this.builder = builder;
	}

	/**
	 * 注册时使用被包装bean的类名
	 */
	public String getSimpleName() {
		return bean.getClass().getSimpleName();
	}

	/**
	 * Rebuilt on each call; the description is null when the class lacks AnnotationMBean, and no
	 * notifications are declared.
	 */
	public MBeanInfo getMBeanInfo() {
		AnnotationMBean annotationMBean = bean.getClass().getAnnotation(
				AnnotationMBean.class);
		List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
		for (Method method : eventMethods()) {
			// This constructor derives the parameter list and return type from the Method itself.
			operations.add(new MBeanOperationInfo(method.getName(), method));
		}
		return new MBeanInfo(bean.getClass().getName(),
				annotationMBean == null ? null : annotationMBean.describle(),
				builder.exportAttrs(bean), builder.exportCons(bean),
				operations.toArray(new MBeanOperationInfo[operations.size()]),
				null);
	}

	public Object getAttribute(String attribute)
			throws AttributeNotFoundException {
		// Called only for its exception: a name missing from exportAttrs fails here before the
		// builder is asked for a value.
		findAttribute(attribute);
		return builder.getAttribute(bean, attribute);
	}

	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException {
		//只读属性不允许jmx修改
		if (!findAttribute(attribute.getName()).isWritable()) {
			// Read-only names surface as AttributeNotFoundException, the same type a missing name
			// gives.
			throw new AttributeNotFoundException(attribute.getName() + " 不可写");
		}
		builder.setAttribute(bean, attribute.getName(), attribute.getValue());
	}

	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		for (String name : attributes) {
			try {
				// Unknown names are skipped, so the result can be shorter than the request, e.g.
				// asking for count and a shielded field returns one entry.
				list.add(new Attribute(name, getAttribute(name)));
			} catch (AttributeNotFoundException e) {
				//不存在或被屏蔽的属性不返回
			}
		}
		return list;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList list = new AttributeList();
		for (Attribute attribute : attributes.asList()) {
			// Any exception only drops that one attribute, so later attributes in the list are
			// still applied.
			try {
				setAttribute(attribute);
				list.add(attribute);
			} catch (Exception e) {
				//只返回设置成功的属性
			}
		}
		return list;
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		// A null signature is treated as no parameters, so it matches only parameterless methods.
		String[] types = signature == null ? new String[0] : signature;
		for (Method method : eventMethods()) {
			// The match needs both the name and the exact parameter type names, so overloads are
			// told apart and a primitive is written as "int", not "java.lang.Integer".
			if (!method.getName().equals(actionName)
					|| !Arrays.equals(typeNames(method), types)) {
				continue;
			}
			Object result;
			try {
				// Needed when a public method is declared in a class that is not itself public.
				method.setAccessible(true);
				result = method.invoke(bean, params);
			} catch (InvocationTargetException e) {
				// Errors propagate unchanged; any other exception thrown by the bean method is
				// wrapped in MBeanException, keeping it as the cause.
				if (e.getCause() instanceof Error) {
					throw (Error) e.getCause();
				}
				throw new MBeanException((Exception) e.getCause());
			} catch (Exception e) {
				throw new ReflectionException(e);
			}
			//方法执行后回调事件接口
			if (bean instanceof IMBeanAttributeEvent) {
				((IMBeanAttributeEvent) bean).happen(bean, actionName);
			}
			return result;
		}
		// Reached when no marked method matches name and signature, including public methods
		// without the annotation.
		throw new ReflectionException(new NoSuchMethodException(actionName));
	}

	/**
	 * 标注了AnnotationMBeanEvent的public方法，jmx可执行
	 */
	private List<Method> eventMethods() {
		List<Method> methods = new ArrayList<Method>();
		// getMethods lists public methods, inherited ones included, so a marked public method from
		// a superclass is also an operation.
		for (Method method : bean.getClass().getMethods()) {
			if (method.isAnnotationPresent(AnnotationMBeanEvent.class)) {
				methods.add(method);
			}
		}
		return methods;
	}

	/**
	 * Class.getName gives "int" for primitives and the binary name for classes, matching the
	 * strings JMX clients send as a signature.
	 */
	private static String[] typeNames(Method method) {
		Class<?>[] types = method.getParameterTypes();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = types[i].getName();
		}
		return names;
	}

	private MBeanAttributeInfo findAttribute(String attribute)
			throws AttributeNotFoundException {
		// Linear scan over a fresh export on each lookup.
		for (MBeanAttributeInfo info : builder.exportAttrs(bean)) {
			if (info.getName().equals(attribute)) {
				return info;
			}
		}
		throw new AttributeNotFoundException(attribute);
	}
}
