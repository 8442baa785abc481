/*
 * Returns an AVFXCategory built locally from an inline JSON string, with objectId "dummy",
 * position 0 and isWide true.
 */
package tv.dalvorio.dalvorio.ccmisc;

import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.BaseAVObject;

public class ColaCatDummy {
    public static AVFXCategory getColaCat() {
        return BaseAVObject.createLocalAVObj(AVFXCategory.class,
                "{\"containsAll\":\"false\",\"position\":\"0\",\"isWide\":\"true\",\"title\":\"cola\",\"titlebarStr\":\"可口可乐 特效专区\",\"titleChs\":\"null\",\"posterURL\":\"http:\\/\\/files.example\\/DcipdctN5bYQfOQsIvC2xT486rtwriTatCV54LbL.jpg\",\"objectId\":\"dummy\"}");
    }
}
