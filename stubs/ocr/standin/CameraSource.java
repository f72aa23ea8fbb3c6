package ocr.standin;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

/**
 * Stand-in for the camera device, which is not rebuilt here. What stands in front of the lens is
 * a piece of text (setScene); while started, the camera hands it as a frame to the recogniser on
 * the main thread. With no scene no frame arrives, as with a camera pointed at nothing.
 */
public class CameraSource {
    private static CharSequence scene;

    private final TextRecognizer recognizer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (scene != null) {
                recognizer.receiveFrame(scene);
            }
        }
    };

    public static void setScene(CharSequence text) {
        scene = text;
    }

    public CameraSource(TextRecognizer recognizer) {
        this.recognizer = recognizer;
    }

    public void start(SurfaceHolder holder) {
        handler.post(frame);
    }

    public void stop() {
        handler.removeCallbacks(frame);
    }
}
