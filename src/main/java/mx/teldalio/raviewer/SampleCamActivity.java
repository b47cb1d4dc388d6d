package mx.teldalio.raviewer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.wikitude.architect.ArchitectView;

import mx.teldalio.wiki.AbstractArchitectCamActivity;
import mx.teldalio.wiki.WikitudeSDKConstants;

/**
 * AR camera screen. The world folder arrives as a path in the intent extra.
 */
public class SampleCamActivity extends AbstractArchitectCamActivity {

	/**
	 * Wikitude SDK Architect World URL
	 */
	public static String EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL = "EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL";

	private String baseDir;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		// The intent must carry extras. Without them getExtras() is null and this line throws.
		baseDir = getIntent().getExtras().getString(EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL);
		toggleHideyBar();
	}
	
	@Override
	public String getActivityTitle() {
		return "";
	}

	@Override
	public int getContentViewId() {
		return R.layout.activity_sample_cam;
	}

	@Override
	public int getArchitectViewId() {
		return R.id.architectView;
	}

	@Override
	public String getARchitectWorldPath() {
		
		return "file://"+getIntent().getExtras().getString(EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL) + "index.html";
	}

	@Override
	public String getWikitudeSDKLicenseKey() {
		return WikitudeSDKConstants.getKey();
	}

	@Override
	public ArchitectView.ArchitectUrlListener getUrlListener() {
		return new ArchitectView.ArchitectUrlListener() {
			
			@Override
			public boolean urlWasInvoked(String url) {
				return false;
			}
		};
	}
	
	@Override
	public float getInitialCullingDistanceMeters() {
		// you need to adjust this in case your POIs are more than 50km away from user here while loading or in JS code (compare 'AR.context.scene.cullingDistance')
		return 50000.0F;
	}

	@SuppressLint("NewApi")
	public void toggleHideyBar() {

		// The UI options currently enabled are represented by a bitfield.
		// getSystemUiVisibility() gives us that bitfield.
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		int newUiOptions = uiOptions;
		// XOR toggles each flag, so a second call restores the previous bars. Each flag is only
		// touched on API levels that define it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}
}
