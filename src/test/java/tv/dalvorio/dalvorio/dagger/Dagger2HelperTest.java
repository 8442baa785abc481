package tv.dalvorio.dalvorio.dagger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.dalvorio.dalvorio.activity.EditActivity;
import tv.dalvorio.dalvorio.activity.RenderActivity;
import tv.dalvorio.dalvorio.activity.TrimActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Dagger2HelperTest {

    @Test
    public void injectsThroughTheMostSpecificMethod() {
        final List<Class<?>> injected = new ArrayList<>();
        RenderParamsComponent component = (RenderParamsComponent) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RenderParamsComponent.class}, (proxy, method, args) -> {
                    injected.add(method.getParameterTypes()[0]);
                    return null;
                });

        Dagger2Helper.inject(RenderParamsComponent.class, component, new EditActivity());
        // TrimActivity has no inject method of its own
        Dagger2Helper.inject(RenderParamsComponent.class, component, new TrimActivity());
        Dagger2Helper.inject(RenderParamsComponent.class, component, new Object());

        assertEquals(Arrays.asList(EditActivity.class, RenderActivity.class), injected);
    }
}
