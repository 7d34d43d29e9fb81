/*
 * Closes itself as soon as it is created and never shows anything.
 */
package bible.lexicon;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
