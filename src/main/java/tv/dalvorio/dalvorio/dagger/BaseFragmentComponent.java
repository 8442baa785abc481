/*
 * Declares injection for SearchFragment using bindings from HandlerModule.
 */
package tv.dalvorio.dalvorio.dagger;

import dagger.Component;

import tv.dalvorio.dalvorio.fragment.SearchFragment;

@Component(modules = {
        HandlerModule.class
})
public interface BaseFragmentComponent {

    void inject(SearchFragment f);
}
