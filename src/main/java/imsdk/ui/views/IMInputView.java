/*
 * Declares a bare view with no behavior of its own, plus a callback interface for handing over
 * finished text, audio or image input.
 */
package imsdk.ui.views;

import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.image.IMImagePhoto;

import android.content.Context;
import android.view.View;

public final class IMInputView extends View {

    public interface OnInputDone {

        public void onInputText(String text);

        public void onInputAudio(IMAudio audio);

        public void onInputImage(IMImagePhoto photo);
    }

    public IMInputView(Context context) {
        super(context);
    }
}
