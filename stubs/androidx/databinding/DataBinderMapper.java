/*
 * Stand-in for the data-binding runtime's DataBinderMapper (databinding-runtime is not served):
 * what the app's generated DataBinderMapperImpl extends.
 */
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(View view, int layoutId);
}
