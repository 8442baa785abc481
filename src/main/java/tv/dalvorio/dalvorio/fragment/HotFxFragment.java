/*
 * Supplies the local effect list from getFilteredList, sorted by shot count in descending order,
 * so an effect with 40 shots comes before one with 12.
 */
package tv.dalvorio.dalvorio.fragment;

import java.util.List;

import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.avos.BaseAVObject;

public class HotFxFragment extends FxListFragment {

    @Override
    protected List<AVVisualFX> onLoadLocal() {
        return BaseAVObject.getFilteredList(AVVisualFX.class, (lhs, rhs) -> rhs.getShotCount() - lhs.getShotCount());
    }


}
