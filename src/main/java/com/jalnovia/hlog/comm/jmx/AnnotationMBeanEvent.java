package com.jalnovia.hlog.comm.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*******************************************************************************
 * class:在jmx访问的方法上标注该注解，当执行该方法时，调用IMBeanAttributeEvent的接口
 *******************************************************************************/
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationMBeanEvent {
}
