package ocr.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an outside text recogniser that no served package provides. A frame from the
 * camera stand-in is text already, so recognising it means splitting it into words; frames with
 * no word are not reported.
 */
public class TextRecognizer {
    public interface Listener {
        void onTextRecognized(List<String> words);
    }

    private final Listener listener;

    public TextRecognizer(Listener listener) {
        this.listener = listener;
    }

    public void receiveFrame(CharSequence frame) {
        List<String> words = new ArrayList<>();
        for (String word : frame.toString().split("[^\\p{L}\\p{N}'-]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        if (!words.isEmpty()) {
            listener.onTextRecognized(words);
        }
    }
}
