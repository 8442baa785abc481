/*
 * Delegates to the inherited pollEffect only on the first call. Later polls just call
 * onEffectUpdated without polling again.
 */
package tv.dalvorio.dalvorio.opengl;

public class StealthDecoder extends GLDecoderHolder
 {

     private boolean isBackgroundPolled = false;

    public StealthDecoder(String basePath, String alphaPath, int sourceWidth, int sourceHeight, int alphaWidth, int alphaHeight) {
        super(basePath, alphaPath, sourceWidth, sourceHeight, alphaWidth, alphaHeight);
    }

     @Override
     protected void pollEffect(int skipFrame) {
         if (isBackgroundPolled) {
             onEffectUpdated();
         } else {
             super.pollEffect(skipFrame);
             isBackgroundPolled = true;
         }
     }
 }
