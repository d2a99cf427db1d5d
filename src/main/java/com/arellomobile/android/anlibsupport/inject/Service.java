package com.arellomobile.android.anlibsupport.inject;

import com.arellomobile.android.anlibsupport.app.AnLibService;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the given service for the annotated activity or fragment, from start to stop by default,
 * or from create to destroy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
	Class<? extends AnLibService> value();

	BindWay bindWay() default BindWay.START_STOP;
}
