/*
 * Holds an image, a caption and a description to share, plus a SocialAuth adapter through which a
 * subclass logs in to a provider. The constructor stores the data and builds a default adapter
 * whose listener only logs the login outcome. A subclass may swap in its own adapter, then call
 * setService and authorize it.
 */
package bible.lexicon.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import bible.lexicon.MainActivity;
import bible.lexicon.R;
import bible.lexicon.debug.Debug;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class ShareServiceBase
{
  protected SocialAuthAdapter saAdapter;
  /**
   * This is read from the static field on MainActivity as each object is built, so it holds
   * whatever was there at that moment.
   */
  protected Context     context = MainActivity.hThis;
  protected Bitmap      bitmap;
  protected String      caption,
                        desc;

  public ShareServiceBase(Bitmap bmp, String caption, String desc)
  {
    bitmap = bmp;
    this.caption = caption;
    this.desc = desc;
    
    saAdapter = new SocialAuthAdapter(new ResponseListener());
  }
  public ShareServiceBase() { this(null, null, null); }
  
  // misc
  
  public void setCaption(String cap) { caption = cap; }
  public void setDescription(String desc) { this.desc = desc; }
  
  // social config
  protected String APP_KEY, APP_ID;
  
  protected void setService(SocialAuthAdapter.Provider provider)
  {
    // A provider must be added here before the adapter can authorize it.
    saAdapter.addProvider(provider, R.drawable.ic_launcher);
  }
  
  private final class ResponseListener implements DialogListener
  {
    @Override
    public void onBack() { Debug.log("ShareServiceBase", "on back", false); }

    @Override
    public void onCancel() { Debug.log("ShareServiceBase", "Authentication Cancelled", false); }

    @Override
    public void onComplete(Bundle bundle) 
    {
      Debug.log("ShareServiceBase", "Authentication Successful", true);
      bundle.getString("provider");
    }

    @Override
    public void onError(SocialAuthError error)
    { 
      error.printStackTrace();
      Debug.exception(this, error.getMessage(), true);
    }
  }
}
