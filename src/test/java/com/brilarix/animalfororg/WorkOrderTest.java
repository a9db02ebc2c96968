/*
 * Exercises the work-order screens under Robolectric against the test server's job data:
 * MainActivity's home list, its date sort and filter popup, the calendar tab, the one-day job list
 * and the search screen. Each test logs in, builds a screen and waits until its XListView holds
 * the expected number of rows. The counts, dates and uuids asserted all come from the server's
 * data, so changing that data changes these numbers. failThenLoadMore and pickDate drive the list
 * footer and the date dialogs in the same way for several tests; rows, rowText, coin and the wait
 * helpers come from AppTest.
 */
package com.brilarix.animalfororg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brilarix.animalfororg.XListView.XListView;
import com.brilarix.animalfororg.application.AppParams;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.shell.JobListActivity;
import com.brilarix.animalfororg.shell.JobinfoActivity;
import com.brilarix.animalfororg.shell.MainActivity;
import com.brilarix.animalfororg.shell.SearchActivity;

import java.lang.reflect.Method;

import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class WorkOrderTest extends AppTest {
    /**
     * Set by openMain and used by every helper and test after it.
     */
    private MainActivity main;
    /**
     * The home list of work orders; it holds a pull header row at position 0 and a footer row at
     * the end besides the job rows.
     */
    private XListView list;

    /**
     * Logs in, builds MainActivity and waits for the first page, 8 rows, to arrive from the
     * server.
     */
    private void openMain() throws Exception {
        ApplicationEx.api_token = login("fangyi01", "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (XListView) main.findViewById(R.id.jobListView);
        waitFor(() -> rows(list) == 8);
    }

    /**
     * Row 0's date text, including its label prefix.
     */
    private String firstDate() {
        return rowText(list, 0, R.id.jobdate);
    }

    @Test
    public void mainShowsWorkOrdersAndSwitchesTabs() throws Exception {
        openMain();
        // Views from both tabs; isShown also checks every parent, so it follows which tab's layout
        // is visible.
        View home = main.findViewById(R.id.home_search);
        View setting = main.findViewById(R.id.setting_logout);
        assertTrue(home.isShown());
        assertFalse(setting.isShown());
        main.findViewById(R.id.main_tab_setting).performClick();
        // Lets the tab switch posted by the click run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isShown());
        assertTrue(setting.isShown());
        main.findViewById(R.id.main_tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isShown());
        main.findViewById(R.id.home_btn_search).performClick();
        // The search button on the home tab opens SearchActivity.
        assertEquals(SearchActivity.class.getName(), waitForStarted(main));
    }

    @Test
    public void listPagesRefreshesAndOpensTappedJob() throws Exception {
        openMain();
        assertEquals("[青河镇东村一组]生猪口蹄疫、猪瘟免疫", rowText(list, 0, R.id.jobtitle));
        assertEquals("时间:2026-12-01", firstDate());
        assertEquals("畜主:张大山", rowText(list, 0, R.id.jobusername));
        // coin is non-null only on rows of finished jobs, as the filter test also shows; row 0 is
        // finished and row 1 is still open.
        assertNotNull(coin(list, 0));
        assertNull(coin(list, 1));
        // At rest the pull header, the list's first row, takes no room.
        assertEquals(0, list.getFirstVisiblePosition());
        // The header is laid out with zero height while no pull is in progress.
        assertEquals(0, list.getChildAt(0).getHeight());
        // The footer loads page 2 onto page 1, asked for again after it failed; past total_page it
        // asks no more.
        TextView footer = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        failThenLoadMore(footer);
        // Page 2 adds 4 rows to the 8 of page 1, so 12 jobs match at 8 per page, which makes 2
        // pages.
        waitFor(() -> rows(list) == 12);
        // A third tap is past the last page and must ask nothing; the count stays at 12 and the
        // label is unchanged.
        footer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, rows(list));
        assertEquals("查看更多", footer.getText().toString());
        // Pulling down at the top reloads page 1, even a slow pull of 1 px moves.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves 1 px per event from y 11 to 300, 290 moves in all, so a list that needs larger
        // steps to start a pull would never refresh.
        for (int y = 11; y <= 300; y++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 100, 300, 0));
        // A refresh brings back page 1 alone, 8 rows, dropping page 2.
        waitFor(() -> rows(list) == 8);
        // Positions count the header as 0, so position 3 is the third job row.
        list.performItemClick(null, 3, 3);
        assertEquals("job03", AppParams.jobUuid);
        assertEquals(JobinfoActivity.class.getName(), waitForStarted(main));
    }

    /** Taps the footer while the server answers every call with an error, then taps it again. */
    private void failThenLoadMore(TextView footer) {
        // Every call under /gone fails, so the footer must go back to its label without adding
        // rows; the host is then restored for the retry.
        ApplicationEx.host = server.url() + "/gone";
        footer.performClick();
        waitFor(() -> footer.getText().toString().equals("查看更多"));
        ApplicationEx.host = server.url();
        footer.performClick();
    }

    /**
     * Returns the resource id of the right-hand compound drawable, index 2, or 0 when there is
     * none.
     */
    private int arrow(TextView order) {
        return order.getCompoundDrawables()[2] == null ? 0
                : shadowOf(order.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void dateOrderCyclesDescendingAscendingOff() throws Exception {
        openMain();
        TextView order = (TextView) main.findViewById(R.id.home_dateorder);
        // The first click sorts by date descending: the newest date comes first and a down arrow
        // shows.
        order.performClick();
        waitFor(() -> firstDate().equals("时间:2026-12-20"));
        assertEquals(R.mipmap.down_3_22, arrow(order));
        // Plain string comparison works here because every row has the same prefix and fixed-width
        // yyyy-MM-dd dates.
        assertTrue(rowText(list, 0, R.id.jobdate).compareTo(rowText(list, 7, R.id.jobdate)) > 0);
        order.performClick();
        waitFor(() -> firstDate().equals("时间:2026-12-01"));
        assertEquals(R.mipmap.up_3_22, arrow(order));
        // The third click turns sorting off: no arrow and white text; the test does not wait for a
        // reload here.
        order.performClick();
        assertEquals(0, arrow(order));
        assertEquals(main.getResources().getColor(R.color.white), order.getCurrentTextColor());
        // The fourth click starts the cycle again at descending.
        order.performClick();
        waitFor(() -> firstDate().equals("时间:2026-12-20"));
    }

    /**
     * DatePicker months are zero-based, so month 11 is December, which is why a pick of 2026, 11,
     * 5 reads as 2026-12-05.
     */
    private static void pickDate(View popup, int field, int year, int month, int day) {
        popup.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterByStatusAndDatesThenCloseClears() throws Exception {
        openMain();
        TextView filter = (TextView) main.findViewById(R.id.home_search);
        filter.performClick();
        // The filter popup is fetched from the application shadow's latest popup window rather
        // than from the activity.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.home_radio_no).performClick();
        pickDate(popup, R.id.home_search_date_start, 2026, 11, 5);
        pickDate(popup, R.id.home_search_date_end, 2026, 11, 10);
        assertEquals("2026-12-05", ((TextView) popup.findViewById(R.id.home_search_date_start)).getText().toString());
        popup.findViewById(R.id.comfire).performClick();
        // Open jobs from the 5th to the 10th: job05, job06, job08, job09.
        waitFor(() -> rows(list) == 4);
        assertEquals("时间:2026-12-05", firstDate());
        assertEquals("时间:2026-12-10", rowText(list, 3, R.id.jobdate));
        assertNull(coin(list, 0));
        // While a filter is applied the filter text takes the toolbar colour.
        assertEquals(main.getResources().getColor(R.color.colortoolbar), filter.getCurrentTextColor());
        // Close clears the dates and the status without reloading; done ones over all dates next.
        filter.performClick();
        // Close resets the popup's fields only; the list keeps its 4 filtered rows until the next
        // confirm.
        popup.findViewById(R.id.home_search_close).performClick();
        assertEquals("", ((TextView) popup.findViewById(R.id.home_search_date_end)).getText().toString());
        assertTrue(((RadioButton) popup.findViewById(R.id.home_radio_all)).isChecked());
        assertEquals(4, rows(list));
        filter.performClick();
        popup.findViewById(R.id.home_radio_yes).performClick();
        popup.findViewById(R.id.comfire).performClick();
        // Done jobs over all dates; the wait ends once the fourth row shows the latest date.
        waitFor(() -> rowText(list, 3, R.id.jobdate).equals("时间:2026-12-20"));
        for (int row = 0; row < 4; row++) {
            assertNotNull(coin(list, row));
        }
        // With All checked again and confirmed, the filter counts as off and the text turns white.
        popup.findViewById(R.id.home_radio_all).performClick();
        popup.findViewById(R.id.comfire).performClick();
        assertEquals(main.getResources().getColor(R.color.white), filter.getCurrentTextColor());
    }

    @Test
    public void calendarLoadsPageWhoseDayClickOpensThatDay() throws Exception {
        openMain();
        // Choosing the calendar hides the job list layout and shows the web view.
        main.findViewById(R.id.home_radio_calendar).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_calendar_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.home_job_lauyout).getVisibility());
        WebView web = (WebView) main.findViewById(R.id.home_calendar_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The calendar page carries the login token in its query, as the app loads it.
        assertEquals(server.url() + "/phone/calendar?app_token=" + ApplicationEx.api_token, url);
        // Fetches the same page over HTTP to check that it links a day tap to Android.dayClick.
        assertTrue(fetch(new Request.Builder().url(url)).contains("Android.dayClick('2026-12-05')"));
        // Robolectric's WebView runs no script: call the interface as the page does.
        Object android = shadowOf(web).getJavascriptInterface("Android");
        // The interface object's class is known only at runtime, so dayClick is found by
        // reflection; setAccessible covers a class that is not public.
        Method dayClick = android.getClass().getMethod("dayClick", String.class);
        dayClick.setAccessible(true);
        dayClick.invoke(android, "2026-12-05");
        // dayClick stores the tapped date in AppParams.inoc_date before starting JobListActivity.
        assertEquals("2026-12-05", AppParams.inoc_date);
        assertEquals(JobListActivity.class.getName(), waitForStarted(main));
    }

    @Test
    public void oneDaysJobsListsThatDayOnlyAndOpensTappedJob() throws Exception {
        ApplicationEx.api_token = login("fangyi01", "123456");
        // Set before the activity is built because the activity reads the date when it starts and
        // shows it.
        AppParams.inoc_date = "2026-12-05";
        JobListActivity activity = Robolectric.buildActivity(JobListActivity.class).setup().get();
        assertTrue(shows(activity, "2026-12-05"));
        XListView dayList = (XListView) activity.findViewById(R.id.joblistListView);
        // Only that day's 3 jobs load, all dated the 5th.
        waitFor(() -> rows(dayList) == 3);
        for (int row = 0; row < 3; row++) {
            assertEquals("时间:2026-12-05", rowText(dayList, row, R.id.jobdate));
        }
        // With the header at 0, position 2 is the second row.
        dayList.performItemClick(null, 2, 2);
        assertEquals("job05", AppParams.jobUuid);
        assertEquals(JobinfoActivity.class.getName(), waitForStarted(activity));
    }

    @Test
    public void searchListsMatchesAndEmptyTextCloses() throws Exception {
        ApplicationEx.api_token = login("fangyi01", "123456");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText text = (EditText) activity.findViewById(R.id.search_text);
        Button button = (Button) activity.findViewById(R.id.search_btn);
        XListView results = (XListView) activity.findViewById(R.id.searchListView);
        // The button reads cancel while there is nothing new to search and switches to search once
        // the text changes.
        assertEquals("取消", button.getText().toString());
        text.setText("平安县");
        button.performClick();
        waitFor(() -> rows(results) == 8);
        // The same fail-then-retry footer check as on the home list, here on search results.
        failThenLoadMore((TextView) results.getAdapter().getView(results.getAdapter().getCount() - 1, null, results));
        waitFor(() -> rows(results) == 12);
        text.setText("东村");
        assertEquals("搜索", button.getText().toString());
        button.performClick();
        // Only 2 jobs match the narrower text, and the button goes back to cancel.
        waitFor(() -> rows(results) == 2);
        assertEquals("地址:平安县青河镇东村33号", rowText(results, 1, R.id.jobaddress));
        assertEquals("取消", button.getText().toString());
        // Position 2 is the second result because the header is at 0.
        results.performItemClick(null, 2, 2);
        assertEquals("job02", AppParams.jobUuid);
        assertEquals(JobinfoActivity.class.getName(), waitForStarted(activity));
        // With empty text the button acts as cancel and closes the screen.
        text.setText("");
        button.performClick();
        assertTrue(activity.isFinishing());
    }
}
