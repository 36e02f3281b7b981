/*
 * create returns the card's five pages, and every page shares the same captured object and
 * listener. The first page is a private overview page. It lets the base class inflate its content
 * first and then builds the corrections block inside that content view.
 */
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;
import com.norbetra.antiradar.widget.card.tabs.CardPageTabViewBase;
import com.norbetra.antiradar.widget.card.tabs.comments.CardPageViewComments;
import com.norbetra.antiradar.widget.card.tabs.corrections.CardPageViewCorrections;
import com.norbetra.antiradar.widget.card.tabs.details.CardPageViewDetailsDetailsCorrections;
import com.norbetra.antiradar.widget.card.tabs.pictures.CardPageViewPictures;
import com.norbetra.antiradar.widget.card.tabs.reviews.CardPageViewReviews;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the pages of an object's card, in the order of CardPageType.
 */
public class CardPageFactory {

    /**
     * Returns a new list on every call. The order of the adds here is the page index, so adding a
     * page in the middle shifts the index of every page after it.
     */
    public static List<CardPageTabViewBase> create(CapturedObject capturedObject, CardEventListener listener) {
        List<CardPageTabViewBase> tabs = new ArrayList<>();
        tabs.add(new OverviewPage(capturedObject, listener));
        tabs.add(new CardPageViewPictures(capturedObject, listener));
        tabs.add(new CardPageViewCorrections(capturedObject, listener));
        tabs.add(new CardPageViewComments(capturedObject, listener));
        tabs.add(new CardPageViewReviews(capturedObject, listener));
        return tabs;
    }

    /**
     * The overview page: the block for sending a correction of the object.
     */
    private static class OverviewPage extends CardPageTabViewBase {
        OverviewPage(CapturedObject capturedObject, CardEventListener listener) {
            // Tags this page as OVERVIEW for the base class.
            super(CardPageType.OVERVIEW, capturedObject, listener);
        }

        @Override
        public void inflateContent(Activity activity, Fragment fragment, ViewGroup container,
                                   CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver) {
            // The base inflation runs first; the block below then uses contentView, capturedObject
            // and listener, which come from the base class.
            super.inflateContent(activity, fragment, container, detailsObserver);
            // The block is not stored; only its constructor is called, with the page's content
            // view.
            new CardPageViewDetailsDetailsCorrections(activity, contentView, capturedObject, listener);
        }
    }
}
