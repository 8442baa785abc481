/*
 * Guice module that binds the shared-preferences name and five named String path constants. The
 * paths are computed from DalvorioUtils once, when configure runs, and injection points annotated
 * with these names receive them.
 */
package tv.dalvorio.dalvorio.guice;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import roboguice.inject.SharedPreferencesName;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;

public class MinimalModule extends AbstractModule {
	/**
	 * The value is read when configure runs, so reassigning it later does not change the existing
	 * binding.
	 */
	public static String PREF_NAME = "dalvorioPref";
	
	@Override
	protected void configure() {
		bindConstant().annotatedWith(SharedPreferencesName.class).to(PREF_NAME);
		bindConstant().annotatedWith(Names.named("recVidAppRaw")).to(DalvorioUtils.getRecVidAppFilePath());
		bindConstant().annotatedWith(Names.named("recVidMuxed")).to(DalvorioUtils.getRecVidMuxedFilePath());
		bindConstant().annotatedWith(Names.named("recAud")).to(DalvorioUtils.getRecAudMuxedFilePath());
		bindConstant().annotatedWith(Names.named("recVidSegPath")).to(DalvorioUtils.getRecSegVidPath());
		bindConstant().annotatedWith(Names.named("recAudSegPath")).to(DalvorioUtils.getRecSegAudPath());
	}

}
