/*
 * Runtime-visible class annotation carrying local SDK settings; appkey and appName must be given,
 * while project ID, notification icon and activity class have defaults.
 */
package fr.caldano.conf;

import fr.caldano.R;
import fr.caldano.test.DemoAppsPanelActivity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface APConfiguration {
	
	String projectID() default "0000";
	
	String appkey ();
	
	String appName ();

	int notificationIcon() default R.drawable.ic_stat_appspanel ;
		
	Class myActivity() default DemoAppsPanelActivity.class;

}
