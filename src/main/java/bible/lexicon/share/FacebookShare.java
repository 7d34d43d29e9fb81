package bible.lexicon.share;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import bible.lexicon.debug.Debug;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class FacebookShare extends ShareServiceBase
{
  public FacebookShare(Bitmap bmp, String caption, String desc)
  {
    super(bmp, caption, desc);
    
    // The provider must be added to the adapter before the upload below is started.
    setService(SocialAuthAdapter.Provider.FACEBOOK);
    
    try
    {
      // The upload starts as soon as the object is built; desc is sent as the message and caption
      // is not used here.
      saAdpater.uploadImageAsync(desc, "screen.png", bitmap, 0,
          new UploadImageListener());
    } 
    catch(Exception e) { Debug.exception(this, e, true); }
  }

  private final class UploadImageListener implements SocialAuthListener<Integer>
  {
    @Override
    public void onError(SocialAuthError e) { }

    @Override
    public void onExecute(String provider, Integer status)
    {
      Log.d("Custom-UI", "Uploading Data");
      Log.d("Custom-UI", String.valueOf(status));

      Toast.makeText(context, "Image Uploaded", Toast.LENGTH_SHORT).show();
    }
  }
}
