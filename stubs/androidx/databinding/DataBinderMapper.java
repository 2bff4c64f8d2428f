// Stand-in for the data-binding runtime's DataBinderMapper, written for this project: the lookups a
// module's generated DataBinderMapperImpl answers, as the library's one overrides them.
package androidx.databinding;

import android.view.View;
import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
  public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

  public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

  public abstract int getLayoutId(String tag);

  public abstract String convertBrIdToString(int id);

  /** Other modules' mappers this one relies on; none unless overridden. */
  public List<DataBinderMapper> collectDependencies() { return Collections.emptyList(); }
}
