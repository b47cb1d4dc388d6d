/*
 * Sets up an augmented reality camera screen in two steps driven by the subclass's answers.
 * onCreate sets the layout, finds the ArchitectView, starts it with the license key and registers
 * the URL listener. onPostCreate, which runs after that, sets the culling distance and loads the
 * world. The layout given by getContentViewId must therefore contain a view with the id given by
 * getArchitectViewId.
 */
package mx.teldalio.wiki;

import android.app.Activity;
import android.os.Bundle;

import com.wikitude.architect.ArchitectView;

/**
 * Pantalla de cámara con la vista de realidad aumentada. Las subclases indican el layout, la
 * vista, el mundo a cargar y la licencia.
 */
public abstract class AbstractArchitectCamActivity extends Activity {

	protected ArchitectView architectView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewId());
		setTitle(getActivityTitle());
		architectView = findViewById(getArchitectViewId());
		architectView.onCreate(getWikitudeSDKLicenseKey());
		architectView.registerUrlListener(getUrlListener());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		architectView.setCullingDistance(getInitialCullingDistanceMeters());
		architectView.load(getARchitectWorldPath());
	}

	public abstract String getActivityTitle();

	public abstract int getContentViewId();

	public abstract int getArchitectViewId();

	public abstract String getARchitectWorldPath();

	public abstract String getWikitudeSDKLicenseKey();

	public abstract ArchitectView.ArchitectUrlListener getUrlListener();

	public abstract float getInitialCullingDistanceMeters();
}
