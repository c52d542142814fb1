package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Has no UI: started in a new, cleared task, it finishes and removes that task from Recents, which
 * closes the app.
 */
public class ExitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishAndRemoveTask();
	}

	public static void exitApplicationAnRemoveFromRecent(Activity activity) {
		Intent intent = new Intent(activity, ExitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
			| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}
}
