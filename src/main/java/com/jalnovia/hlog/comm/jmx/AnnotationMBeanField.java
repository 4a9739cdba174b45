package com.jalnovia.hlog.comm.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*******************************************************************************
 * class:标注在需要jmx访问的变量上的注解
 *******************************************************************************/
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationMBeanField {
	
	// 该变量对于jmx来说是否可写
	public boolean write() default true;
	
	// 该变量对于jmx来说是否被屏蔽
	public boolean shield() default false;
	
	// jmx描述
	public String describle();
}
