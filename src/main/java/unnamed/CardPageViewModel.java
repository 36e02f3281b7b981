package unnamed;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.norbetra.antiradar.core.CapturedObject;

/**
 * What the card shows, shared by the card's fragments of one activity: the captured object and
 * its review summary.
 */
public class CardPageViewModel extends ViewModel {
    private final MutableLiveData<CapturedObject> capturedObject = new MutableLiveData<>();
    private final MutableLiveData<ReviewSummary> reviewSummary = new MutableLiveData<>();

    public MutableLiveData<CapturedObject> getCapturedObject() {
        return capturedObject;
    }

    public MutableLiveData<ReviewSummary> getReviewSummary() {
        return reviewSummary;
    }
}
