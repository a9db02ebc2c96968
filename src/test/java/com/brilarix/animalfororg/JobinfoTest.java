/*
 * Drives JobinfoActivity against the backend fixture after a direct login. openJob sets
 * AppParams.jobUuid, builds the activity and idles until the list adapter holds the expected
 * number of rows. The tests then check the job header, the style of each row, read as the shape
 * drawable behind its number, and the commit flow through a date dialog and a confirm dialog. They
 * also check the remark round trip through RemarkActivity and its result code.
 */
package com.brilarix.animalfororg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.animalfororg.application.AppParams;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.shell.JobinfoActivity;
import com.brilarix.animalfororg.shell.RemarkActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class JobinfoTest extends AppTest {
    private JobinfoActivity activity;
    private ListView tasks;

    /**
     * The fixture account's token goes into ApplicationEx.api_token so the activity's own requests
     * are accepted; rows is the adapter count to wait for.
     */
    private void openJob(String uuid, int rows) throws Exception {
        ApplicationEx.api_token = login("fangyi01", "123456");
        AppParams.jobUuid = uuid;
        activity = Robolectric.buildActivity(JobinfoActivity.class).setup().get();
        tasks = (ListView) activity.findViewById(R.id.jobinfo_listview);
        // Rows arrive over the network, so assertions wait for the count rather than reading right
        // after setup.
        waitFor(() -> tasks.getAdapter().getCount() == rows);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh view each call, so no row inherits
        // another's state; tests that pass a used view check reuse on purpose.
        return tasks.getAdapter().getView(position, null, tasks);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static Drawable coin(View row) {
        return ((TextView) row.findViewById(R.id.jobinfo_yimiao)).getCompoundDrawables()[2];
    }

    /** The row's style: the shape behind its number. */
    private int style(int position) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, so
        // styles compare as resource ids such as tvfinishshape.
        return shadowOf(row(position).findViewById(R.id.jobinfo_xh).getBackground()).getCreatedFromResId();
    }

    private void waitForStyle(int position, int shape) {
        waitFor(() -> style(position) == shape);
    }

    @Test
    public void detailShowsHeaderAndStyledVaccinations() throws Exception {
        openJob("job05", 2);
        assertEquals("生猪猪瘟免疫", ((TextView) activity.findViewById(R.id.jobinfo_title)).getText().toString());
        assertEquals("畜主:孙建军", ((TextView) activity.findViewById(R.id.jobinfo_username)).getText().toString());
        assertEquals("品种:", ((TextView) activity.findViewById(R.id.jobinfo_animalpz)).getText().toString());
        assertEquals(R.drawable.tvfinishshape, style(0));
        assertNotNull(coin(row(0)));
        assertEquals(R.drawable.tvthisshape, style(1));
        // An open row drawn in the done row's reused view drops its coin.
        assertNull(coin(tasks.getAdapter().getView(1, row(0), tasks)));
        assertEquals("2026-12-05", text(1, R.id.jobinfo_date));
        assertEquals("", text(1, R.id.jobinfo_bz));
    }

    private void tapCommit() {
        activity.findViewById(R.id.jobinfo_btn_commit).performClick();
        // Idling the main looper lets the toast and dialog posted by the click exist before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completingTheCurrentVaccinationMovesToTheNext() throws Exception {
        openJob("job03", 3);
        assertEquals(R.drawable.tvthisshape, style(0));
        assertEquals(R.drawable.tvnextshape, style(1));
        tapCommit();
        // With no date chosen, a commit tap both shows this toast and opens the date picker
        // dialog.
        assertEquals("请选择时间!", ShadowToast.getTextOfLatestToast());
        AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dateDialog.findViewById(R.id.datepicker)).updateDate(2026, 11, 4);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("您选择的时间为2026-12-04,是否确认完成任务",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The submit goes over the network, so the test waits for row 0 to restyle rather than
        // asserting at once.
        waitForStyle(0, R.drawable.tvfinishshape);
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("2026-12-04", text(0, R.id.jobinfo_date));
        assertEquals(R.drawable.tvthisshape, style(1));
        // After the first vaccination is done, the next one's uuid in AppParams points at the
        // job's second row.
        assertEquals("job03-2", AppParams.next_vaccine_uuid);
        // Row 2 drawn into the now-done row 0 view must drop the coin, the same reuse check as in
        // the detail test.
        assertNull(coin(tasks.getAdapter().getView(2, row(0), tasks)));
    }

    @Test
    public void cancelClearsTheDateAndAFinishedJobRefuses() throws Exception {
        openJob("job03", 3);
        tapCommit();
        // Accepting the picker's default date opens the confirm dialog, kept so it can be told
        // apart from later dialogs.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirm drops the chosen date: the next tap asks for a date again with a
        // new dialog, and row 0 stays current.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        tapCommit();
        assertEquals("请选择时间!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(R.drawable.tvthisshape, style(0));

        openJob("job01", 2);
        // A finished job must refuse without any dialog, shown by the latest dialog staying the
        // same object.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapCommit();
        assertEquals("该任务已完成!", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void editedRemarkIsSavedAndShown() throws Exception {
        openJob("job03", 3);
        // A ListView has no child views until it is laid out, so getChildAt would give null
        // without this.
        tasks.layout(0, 0, 480, 800);
        View second = tasks.getChildAt(1);
        // Clicking the second row makes its edit button visible.
        tasks.performItemClick(second, 1, 1);
        View edit = second.findViewById(R.id.edit_bz);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        // The same intent is used both to build RemarkActivity and to hand its result back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RemarkActivity.class.getName(), intent.getComponent().getClassName());

        RemarkActivity remark = Robolectric.buildActivity(RemarkActivity.class, intent).setup().get();
        EditText field = (EditText) remark.findViewById(R.id.remark_content);
        // The second row has no remark yet, so the field starts empty.
        assertEquals("", field.getText().toString());
        field.setText("疫苗冷藏，次日补打");
        remark.findViewById(R.id.remark_save).performClick();
        // Saving is asynchronous; the screen finishes only after the backend answers ok.
        waitFor(remark::isFinishing);
        assertEquals(1, shadowOf(remark).getResultCode());

        // Delivering result code 1 makes JobinfoActivity fetch the rows again, so the new remark
        // appears only after that request.
        shadowOf(activity).receiveResult(intent, 1, null);
        waitFor(() -> text(1, R.id.jobinfo_bz).equals("疫苗冷藏，次日补打"));
    }
}
