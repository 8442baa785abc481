/*
 * Gives the effects list its local data: stored visual effects filtered to those whose recommended
 * field is true.
 */
package tv.dalvorio.dalvorio.fragment;

import java.util.List;

import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.avos.BaseAVObject;

public class RecFxFragment extends FxListFragment {

    @Override
    protected List<AVVisualFX> onLoadLocal() {
        return BaseAVObject.getFilteredList(AVVisualFX.class, null, "recommended", true);
    }
}
