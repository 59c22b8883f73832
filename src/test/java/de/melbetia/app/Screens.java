package de.melbetia.app;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import de.melbetia.app.listViews.DSPBaseAdapterAdTechItem;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterTextRowItem;
import de.melbetia.app.model.Liveticker;
import de.melbetia.app.model.Match;
import de.melbetia.app.start.Host;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a list screen as a user reads them (section titles, texts, "ad", and the match of a
 * ticker or match row), a row's text, tapping a row, picking a day and pulling to refresh.
 */
public final class Screens {

    private Screens() {
    }

    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            Object data = item instanceof DSPBaseAdapterEntryItem ? ((DSPBaseAdapterEntryItem) item).getData() : null;
            rows.add(item instanceof DSPBaseAdapterSectionHeaderItem ? ((DSPBaseAdapterSectionHeaderItem) item).getTitle()
                    : item instanceof DSPBaseAdapterTextRowItem ? ((DSPBaseAdapterTextRowItem) item).getText()
                    : item instanceof DSPBaseAdapterAdTechItem ? "ad"
                    : data instanceof Liveticker ? "" + ((Liveticker) data).getFkMatch()
                    : ((Match) data).getIdString());
        }
        return rows;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Taps a tab of the main screen. */
    public static void tab(DSPMainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        Host.settle();
    }

    /** The date that lies the given number of days from today, in the pattern. */
    public static String day(int days, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern, Locale.GERMAN).format(calendar.getTime());
    }

    /** Taps the date view and picks the day in the date dialog that opens. */
    public static void pickDay(View dateView, int days) {
        dateView.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        Host.settle();
    }
}
