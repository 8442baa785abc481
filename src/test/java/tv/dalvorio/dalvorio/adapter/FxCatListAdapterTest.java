package tv.dalvorio.dalvorio.adapter;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.BaseAVObject;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FxCatListAdapterTest {

    private static AVFXCategory category(boolean wide) {
        return BaseAVObject.createLocalAVObj(AVFXCategory.class, "{\"isWide\":\"" + wide + "\"}");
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
