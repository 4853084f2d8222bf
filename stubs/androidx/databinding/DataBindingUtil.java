/*
 * Stand-in for the data-binding runtime's DataBindingUtil (databinding-runtime is not served):
 * setContentView sets the layout and binds its root through the app's generated mapper.
 */
package androidx.databinding;

import android.app.Activity;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return (T) sMapper.getDataBinder(content.getChildAt(0), layoutId);
    }
}
