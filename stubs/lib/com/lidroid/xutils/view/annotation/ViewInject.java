// Stand-in for xUtils' ViewInject annotation, written for this project: marks a field that
// ViewUtils.inject fills with the view whose id is value().
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    /** Id of the view to assign to the field. */
    int value();
}
