/*
 * Describes a plain object to JMX by reflection and reads or writes its fields by name. exportCons
 * lists the public constructors, and exportAttrs lists the declared fields after filtering them by
 * the class and field annotations. getAttribute and setAttribute resolve the same declared fields,
 * so every advertised attribute name maps back to a field. No state is kept, and each call
 * reflects on the bean's class again.
 */
package com.jalnovia.hlog.comm.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;

/*******************************************************************************
 * 类描述：普通Bean导出处理
 *******************************************************************************/
public class DefMBeanExportBuilder implements MBeanExportBuilder {

	public MBeanConstructorInfo[] exportCons(Object bean) {
		// Only public constructors are returned, and getName gives the fully qualified class name,
		// so the description reads like "com.x.Foo: Constructs a com.x.Foo object".
		Constructor<?>[] constructorsList = bean.getClass().getConstructors();
		MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[constructorsList.length];
		for (int i = 0; i < constructorsList.length; i++) {
			Constructor constructor = constructorsList[i];
			constructors[i] = new MBeanConstructorInfo(constructor.getName()
					+ ": Constructs a " + constructor.getName() + " object",
					constructor);
		}
		return constructors;
	}

	public MBeanAttributeInfo[] exportAttrs(Object bean) {
		//读取标注在bean上的AnnotationMBean注解
		AnnotationMBean annotationMBean = bean.getClass().getAnnotation(
				AnnotationMBean.class);
		
		//默认all属性是可写的
		boolean allWrite = true;
		
		//如果标注了AnnotationMBean注解，则以注解中标注的write为准；
		if (annotationMBean != null) {
			// A class-level write of false makes every attribute read-only, because each
			// attribute's writable flag is computed as write && allWrite.
			allWrite = annotationMBean.write();
		}
		
		//读取bean中所有的变量
		Field fields[] = bean.getClass().getDeclaredFields();
		
		//因为有的属性可能屏蔽掉，所以用list对属性进行遍历
		List<MBeanAttributeInfo> infoList = new ArrayList<MBeanAttributeInfo>(
				fields.length);

		//遍历所有的属性
		for (int i = 0; i < fields.length; i++) {
			// The list comes from getDeclaredFields, so it includes private and static fields but
			// never inherited ones.
			Field field = fields[i];
			//获取标注在属性上的AnnotationMBeanField注解
			AnnotationMBeanField annotationMBeanField = field
					.getAnnotation(AnnotationMBeanField.class);
			
			boolean write = true;//default
			boolean shield = false;//default
			// Unannotated fields are still exported and writable, with a generated description
			// such as "count:int" or "name:class java.lang.String".
			String describe = null;
			
			//如果标注了AnnotationMBeanField注解，则以中annotationMBeanField注解的属性为准
			if (annotationMBeanField != null) {
				write = annotationMBeanField.write();
				shield = annotationMBeanField.shield();
				describe = annotationMBeanField.describle();
			}

			if (shield) {//屏蔽掉该属性，在list中就不存在它
				continue;
			}
			infoList.add(new MBeanAttributeInfo(field.getName(), field
					.getType().getName(),
					describe == null ? (field.getName() + ":" + field.getType())
							: describe, true, write && allWrite, false));
		}
		return infoList.toArray(new MBeanAttributeInfo[infoList.size()]);
	}

	public Object getAttribute(Object bean, String attribute) {
		try {
			// The attribute name is used directly as the field name. Any failure is printed and
			// yields null, so a null return can mean either a null value or a failed lookup.
			Field field = bean.getClass().getDeclaredField(attribute);
			field.setAccessible(true);
			return field.get(bean);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void setAttribute(Object bean, String attribute, Object value) {

		if (attribute == null)
			return;

		try {
			Field field = bean.getClass().getDeclaredField(attribute);
			field.setAccessible(true);
			field.set(bean, value);
		} catch (Exception ex) {
			// An unknown field, a value of the wrong type or a refused write all surface as an
			// IllegalArgumentException that wraps the cause.
			throw new IllegalArgumentException(ex);//未赋值，告知调用者
		}

	}

}
