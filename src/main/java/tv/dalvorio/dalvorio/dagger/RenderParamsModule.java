/*
 * Supplies the recording file and segment paths as Strings from DalvorioUtils, told apart by
 * @Named qualifiers, plus RenderParameters built from SharedPreferences.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.SharedPreferences;

import dagger.Provides;

import javax.inject.Named;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.RenderParameters;

@dagger.Module
public class RenderParamsModule {
    @Provides @Named("recVidAppRaw")
    public String provideRecVidAppRaw(){
        return DalvorioUtils.getRecVidAppFilePath();
    }

    @Provides @Named("recVidMuxed")
    public String provideRecVidOut(){
        return DalvorioUtils.getRecVidMuxedFilePath();
    }

    @Provides @Named("recAud")
    public String provideRecAudOut(){
        return DalvorioUtils.getRecAudMuxedFilePath();
    }

    @Provides @Named("recVidSegPath")
    public String provideRecVidSegPath(){
        return DalvorioUtils.getRecSegVidPath();
    }

    @Provides @Named("recAudSegPath")
    public String provideRecAudSegPath(){
        return DalvorioUtils.getRecSegAudPath();
    }

    @Provides
    public RenderParameters provideRenderParameters(SharedPreferences sp){
        return new RenderParameters(sp);
    }
}
