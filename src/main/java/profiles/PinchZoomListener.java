package profiles;

import android.view.ScaleGestureDetector;

import com.welnenia.freerdpcore.presentation.ScrollView2D;
import com.welnenia.freerdpcore.presentation.SessionView;

/**
 * Pinch listener that zooms the session view within its limits and scrolls the scroll view so the
 * point under the pinch focus stays there.
 */
public class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
    private final SessionView sessionView;
    private final ScrollView2D scrollView;

    public PinchZoomListener(SessionView sessionView, ScrollView2D scrollView) {
        this.sessionView = sessionView;
        this.scrollView = scrollView;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // True so the detector goes on to send onScale.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float oldZoom = sessionView.getZoomFactor();
        // Worked example: zoom 1.0 with a scale factor of 1.25 and a maximum of 4 gives 1.25. At a
        // limit the zoom stays, grow is 0 and nothing scrolls.
        float zoom = Math.max(sessionView.getMinZoom(), Math.min(sessionView.getMaxZoom(), oldZoom * detector.getScaleFactor()));
        sessionView.setZoomRange(zoom, sessionView.getMinZoom(), sessionView.getMaxZoom());
        // The focus is in session view coordinates, so the zoomed point moves by focus * (ratio - 1).
        float grow = zoom / oldZoom - 1;
        // Worked example: focus x 400 going from 1.0 to 1.25 scrolls by 100. The cast drops each
        // event's fraction.
        scrollView.scrollBy((int) (detector.getFocusX() * grow), (int) (detector.getFocusY() * grow));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
