/*
 * Shows the info_qibla_message string in a TextView padded 32 px on every side, as the screen's
 * only content.
 */
package ma.compassqibla;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// The info screen that Compass's info button opens.
public class dialog_info extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		message.setPadding(32, 32, 32, 32);
		message.setText(R.string.info_qibla_message);
		setContentView(message);
	}
}
