package android.databinding;

import android.view.View;

import com.netease.mumu.cloner.R;
import com.netease.mumu.cloner.databinding.ActivityClonerBindingImpl;
import com.netease.mumu.cloner.databinding.ItemAppBindingImpl;
import com.netease.mumu.cloner.databinding.ItemAppFamilyBindingImpl;

/**
 * The lookup from a layout id to its binding, as the data binding compiler makes it for this app.
 */
class DataBinderMapper {
    ViewDataBinding getDataBinder(Object bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_cloner:
                return new ActivityClonerBindingImpl(bindingComponent, view);
            case R.layout.item_app:
                return new ItemAppBindingImpl(bindingComponent, view);
            case R.layout.item_app_family:
                return new ItemAppFamilyBindingImpl(bindingComponent, view);
        }
        return null;
    }
}
