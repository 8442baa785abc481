package tv.dalvorio.dalvorio.adapter;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tv.dalvorio.dalvorio.avos.AVFXCategory;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FxCatListAdapterTest {

    private static AVFXCategory category(boolean wide) {
        AVFXCategory category = new AVFXCategory();
        category.put(AVFXCategory.COL_IS_WIDE, String.valueOf(wide));
        category.prepareCache();
        return category;
    }

    @Test
    public void eachRowGetsTheHolderOfItsViewType() {
        FxCatListAdapter adapter = new FxCatListAdapter();
        adapter.setRawList(Arrays.asList(category(false), category(true), category(false)));
        ListView parent = new ListView(RuntimeEnvironment.getApplication());

        // the wide row comes first; its holder is a non-static inner class
        assertEquals("ViewHolderWide", adapter.getView(0, null, parent).getTag().getClass().getSimpleName());
        assertEquals("ViewHolder", adapter.getView(1, null, parent).getTag().getClass().getSimpleName());
    }
}
