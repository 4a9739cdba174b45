package com.jalnovia.hlog.comm.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*******************************************************************************
 * class:标注在需要jmx导出的bean类上的注解
 *******************************************************************************/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationMBean {
	// 描述bean信息
	public String describle() default "";
	
	// 该bean对于jmx来说是否可写，默认是可写的
	public boolean write() default true;
}
