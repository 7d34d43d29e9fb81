package bible.lexicon.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import bible.lexicon.debug.Debug;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class FacebookShare extends ShareServiceBase
{
  public FacebookShare(Bitmap bmp, String caption, String desc)
  {
    super(bmp, caption, desc);
    
    // The upload needs the user logged in to the provider, so this adapter's listener starts it
    // once the authorization below has completed.
    saAdapter = new SocialAuthAdapter(new DialogListener()
    {
      @Override
      public void onComplete(Bundle bundle)
      {
        try
        {
          // desc is sent as the message and caption is not used here.
          saAdapter.uploadImageAsync(desc, "screen.png", bitmap, 0,
              new UploadImageListener());
        } 
        catch(Exception e) { Debug.exception(this, e, true); }
      }

      @Override
      public void onError(SocialAuthError error) { Debug.exception(this, error.getMessage(), true); }

      @Override
      public void onCancel() { }

      @Override
      public void onBack() { }
    });
    
    // The provider must be added to the adapter before it is authorized.
    setService(SocialAuthAdapter.Provider.FACEBOOK);
    saAdapter.authorize(context, SocialAuthAdapter.Provider.FACEBOOK);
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
