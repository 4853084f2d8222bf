package androidx.databinding;

import android.view.View;

import kr.or.ralvifen.R;
import kr.or.ralvifen.databinding.ActivityMainBinding;

/**
 * The app's binding mapper, as the data-binding compiler makes it: layout id to binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(View view, int layoutId) {
        if (layoutId == R.layout.activity_main) {
            return new ActivityMainBinding(view);
        }
        return null;
    }
}
