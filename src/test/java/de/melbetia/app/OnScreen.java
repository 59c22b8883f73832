package de.melbetia.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterSuperTeaserItem;
import de.melbetia.app.start.Host;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the tests of the start page, the reader and links: what a user sees and does on the app's
 * screens (the rows of a list, scrolling to one, pulling to refresh, the shown texts of a view, the image
 * viewer in front), each test's app a new process.
 */
@RunWith(RobolectricTestRunner.class)
abstract class OnScreen {

    static final String SITE = "https://www.portal-nord.example/";

    static List<DSPBaseAdapterItem> rows(ListView list) {
        List<DSPBaseAdapterItem> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((DSPBaseAdapterItem) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** The position of the first row of the kind. */
    static int first(ListView list, Class<?> kind) {
        return position(list, kind::isInstance, kind.getSimpleName());
    }

    /** The position of the section's header. */
    static int section(ListView list, String title) {
        return position(list, row -> row instanceof DSPBaseAdapterSectionHeaderItem
                && title.equals(((DSPBaseAdapterSectionHeaderItem) row).getTitle()), title);
    }

    /** The position of the article's teaser row (not the opener's). */
    static int article(ListView list, long id) {
        return position(list, row -> row.getId() == id && !(row instanceof DSPBaseAdapterSuperTeaserItem), "" + id);
    }

    private static int position(ListView list, Predicate<DSPBaseAdapterItem> wanted, String what) {
        List<DSPBaseAdapterItem> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (wanted.test(rows.get(i))) {
                return i;
            }
        }
        throw new AssertionError(what + " not on the list");
    }

    /** Scrolls the row into view and returns it. */
    static View show(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row as the list does (its item click listener). */
    static void tap(ListView list, int position) {
        list.performItemClick(show(list, position), position, list.getAdapter().getItemId(position));
    }

    /** The item of the start page's carousel of this kind (featured, galleries, videos) that shows the text, in view. */
    static View carouselItem(ListView list, Class<?> kind, String text) {
        RecyclerView carousel = show(list, first(list, kind)).findViewById(R.id.teaserContainer);
        for (int i = 0; i < carousel.getAdapter().getItemCount(); i++) {
            carousel.scrollToPosition(i);
            show(list, first(list, kind));
            for (int c = 0; c < carousel.getChildCount(); c++) {
                if (texts(carousel.getChildAt(c)).contains(text)) {
                    return carousel.getChildAt(c);
                }
            }
        }
        throw new AssertionError(text + " not in the " + kind.getSimpleName());
    }

    /** Pulls to refresh: the layout shows its spinner and tells its listener. */
    static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        Host.settle();
    }

    /** The texts of the shown TextViews under the view, scrolled into sight or not. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : views(view, TextView.class)) {
            if (text.isShown() && text.getText().toString().trim().length() > 0) {
                texts.add(text.getText().toString().trim());
            }
        }
        return texts;
    }

    static <T> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The next screen the app asked to start, checked for its class and extras (name, value, ...). */
    static Intent started(Class<?> screen, String... extras) {
        Host.settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i], extras[i + 1], intent.getStringExtra(extras[i]));
        }
        return intent;
    }

    /** The shown texts of the image viewer in front (counter and caption). */
    static List<String> viewer() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }
}
