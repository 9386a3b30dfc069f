// Stand-in for xUtils' OnClick annotation, written for this project: marks a method that
// ViewUtils.inject registers as the click handler of every view id in value().
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    /** Ids of the views whose clicks call the annotated method. */
    int[] value();
}
