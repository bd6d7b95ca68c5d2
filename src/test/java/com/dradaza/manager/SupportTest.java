/*
 * Drives the support screens after an auditor login against the StubServer held in server. It
 * covers listing open and closed tickets, filing a ticket with attachments from the file picker,
 * gallery and camera, and opening a ticket's replies and attachments. It also covers replying and
 * closing, surviving recreation while a camera photo is pending, and field checks. Static helpers
 * click the footer's support icon, find tabs by fragment tag, open a ticket row, feed picker
 * results back and recreate a screen from saved state. The server's db and its attachment URLs
 * confirm what was posted.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportTest extends AppTest {

    @Test
    public void supportListsOpenAndClosedTicketsOnlineOnly() {
        Dashboard dashboard = loginAsAuditor();
        ConnectivityManager cm = dashboard.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Dropping the active network before Support opens shows the no-internet panel in place of
        // the tabs.
        shadowOf(cm).setActiveNetworkInfo(null);
        dashboard.findViewById(R.id.ivSupport).performClick();
        Support offline = next(dashboard, Support.class);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.llInternet).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.llTabs).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network and resuming the same activity must load the tabs without
        // restarting it.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(offline);
        waitFor(() -> tab(offline, 0) != null);
        assertEquals("Sync Problem", text(row(offline, 0, 0), R.id.tvSubject));
        // Tab 0 holds the open tickets and tab 1 the closed ones; the open ticket from the seed
        // data has id 1.
        Support support = support(offline);
        assertEquals("Sync Problem", text(row(support, 0, 0), R.id.tvSubject));
        assertEquals("Billing", text(row(support, 1, 0), R.id.tvSubject));
        assertEquals("1", text(open(support, 0, 0), R.id.tvTicketId));
    }

    @Test
    public void newTicketWithAttachmentsShowsInTheOpenTab() throws Exception {
        Support support = support(loginAsAuditor());
        View form = tab(support, 2).getView();
        ((Spinner) form.findViewById(R.id.spnrDepartment)).setSelection(1);
        // Choosing a department fills the subject spinner through posted work, so the looper is
        // idled before a subject is picked.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) form.findViewById(R.id.spnrSubject)).setSelection(2);
        ((EditText) form.findViewById(R.id.etMessage)).setText("Scanner not working");
        // The file must exist on external storage before the picker lists its folder.
        file("Docs/spec.pdf");
        form.findViewById(R.id.btnFileManager).performClick();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, shadowOf(support).peekNextStartedActivity()).setup().get();
        // FilePicker's list is the first child of its content view. Folders show with a trailing
        // slash, so clicking Docs/ enters the folder and spec.pdf is then chosen.
        ListView lvFiles = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (String name : new String[] {"Docs/", "spec.pdf"}) {
            int i = 0;
            while (!name.equals(lvFiles.getAdapter().getItem(i))) i++;
            lvFiles.performItemClick(null, i, i);
        }
        // The picker's result intent is handed back to Support as the file manager's result.
        pick(support, shadowOf(picker).getResultIntent());
        form.findViewById(R.id.btnGallery).performClick();
        pick(support, new Intent().putStringArrayListExtra("Pictures", new ArrayList<>(Arrays.asList(file("DCIM/shot.jpg").getPath()))));
        form.findViewById(R.id.btnCamera).performClick();
        // The camera photo is the third attachment, after the PDF and the gallery image; removing
        // it deletes its file.
        File photo = pick(support, null);
        ViewGroup files = form.findViewById(R.id.llAttachments);
        assertEquals(photo.getName(), text(files.getChildAt(2), R.id.tvFileName));
        files.getChildAt(2).findViewById(R.id.btnRemove).performClick();
        assertFalse(photo.exists());

        form.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Your Support Ticket has been created successfully.".equals(toast()));
        // The new ticket is the third in the server's list. Subject 1-2 comes from department 1
        // and subject 2. substring(8) drops the first eight characters of each stored key, so only
        // names such as 3-0.pdf and 3-1.jpg are compared. With the photo removed, two attachments
        // remain.
        JSONObject ticket = server.server().db().getJSONArray("tickets").getJSONObject(2);
        assertEquals("1-2 Scanner not working 3-0.pdf 3-1.jpg", ticket.getString("subject") + " " + ticket.getString("message") + " "
                + ticket.getJSONObject("attachments").getString("1").substring(8) + " " + ticket.getJSONObject("attachments").getString("2").substring(8));
        // The open tab reloads to two tickets, with the new id 3 in the first row.
        waitFor(() -> tickets(support, 0).getAdapter().getCount() == 2);
        assertEquals("3", text(row(support, 0, 0), R.id.tvTicketId));
    }

    @Test
    public void ticketShowsRepliesAndOpensItsAttachments() {
        Support support = support(loginAsAuditor());
        // Ticket 1 is open, so its first reply is shown and the reply button is visible.
        SupportTicket ticket = open(support, 0, 0);
        assertEquals("Sync Problem Open", text(ticket, R.id.tvSubject) + " " + text(ticket, R.id.tvStatus));
        assertEquals("Please keep the app open on Wi-Fi for a minute.", text(((ViewGroup) ticket.findViewById(R.id.llReplies)).getChildAt(0), R.id.tvMessage));
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.llReplyButton).getVisibility());

        ViewGroup files = ticket.findViewById(R.id.llAttachments);
        // An image attachment opens Picture with its server URL, while a PDF is queued with
        // DownloadManager into a quonda folder and its id is kept in lDownloadId.
        files.getChildAt(0).findViewById(R.id.tvFileName).performClick();
        assertEquals(attachments() + "2025/06/1-0.jpg", next(ticket, Picture.class).getIntent().getStringExtra("Picture"));
        files.getChildAt(1).findViewById(R.id.tvFileName).performClick();
        DownloadManager.Request download = shadowOf(ticket.getSystemService(DownloadManager.class)).getRequest(ticket.lDownloadId);
        assertEquals(attachments() + "2025/06/1-1.pdf", shadowOf(download).getUri().toString());
        assertTrue(shadowOf(download).getDestination().getPath().endsWith("/quonda/1-1.pdf"));

        // The closed ticket in tab 1 offers no reply button.
        assertEquals(View.GONE, open(support, 1, 0).findViewById(R.id.llReplyButton).getVisibility());
    }

    @Test
    public void replyWithAttachmentClosesTheTicket() throws Exception {
        SupportTicket ticket = open(support(loginAsAuditor()), 0, 0);
        ((ViewGroup) ticket.findViewById(R.id.llReplyButton)).getChildAt(0).performClick();
        SupportReply reply = next(ticket, SupportReply.class);
        ((EditText) reply.findViewById(R.id.etMessage)).setText("Works now, thanks.");
        ((CheckBox) reply.findViewById(R.id.cbClose)).setChecked(true);
        reply.findViewById(R.id.btnCamera).performClick();
        // The camera photo is attached first; log.txt then comes through the gallery result, which
        // accepts any path.
        File photo = pick(reply, null);
        File log = file("log.txt");
        reply.findViewById(R.id.btnGallery).performClick();
        pick(reply, new Intent().putStringArrayListExtra("Pictures", new ArrayList<>(Arrays.asList(log.getPath()))));
        ((ViewGroup) reply.findViewById(R.id.llAttachments)).getChildAt(0).findViewById(R.id.btnRemove).performClick();
        assertFalse(photo.exists());

        // Called directly with a null view in place of a button click.
        reply.saveReply(null);
        waitFor(reply::isFinishing);
        assertEquals("Your Reply has been Posted successfully.", toast());
        // Resuming reloads the ticket from the server, now closed and with the posted reply
        // second.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(ticket);
        waitFor(() -> text(ticket, R.id.tvStatus).equals("Closed"));
        assertEquals(View.GONE, ticket.findViewById(R.id.llReplyButton).getVisibility());
        View posted = ((ViewGroup) ticket.findViewById(R.id.llReplies)).getChildAt(1);
        assertEquals("Works now, thanks.", text(posted, R.id.tvMessage));
        TextView file = ((ViewGroup) posted.findViewById(R.id.llReplyAttachments)).getChildAt(0).findViewById(R.id.tvFileName);
        // The attachment's tag holds its download URL; the served bytes must equal the uploaded
        // file.
        try (InputStream in = new URL((String) file.getTag()).openStream()) {
            assertArrayEquals(Files.readAllBytes(log.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void recreatedTicketFormKeepsItsAttachmentsAndTheCameraPhoto() throws Exception {
        Support support = support(loginAsAuditor());
        // The gallery image is attached, then the camera is started but not answered before the
        // screen is recreated.
        tab(support, 2).getView().findViewById(R.id.btnGallery).performClick();
        pick(support, new Intent().putStringArrayListExtra("Pictures", new ArrayList<>(Arrays.asList(file("DCIM/shot.jpg").getPath()))));
        tab(support, 2).getView().findViewById(R.id.btnCamera).performClick();
        Support again = recreate(support);
        View form = tab(again, 2).getView();
        assertEquals("shot.jpg", text(((ViewGroup) form.findViewById(R.id.llAttachments)).getChildAt(0), R.id.tvFileName));
        // The camera intent came from the old screen; the recreated one receives the result and
        // must still know where the photo was written, and attachment 2 on the server must match
        // it.
        byte[] photo = Files.readAllBytes(pick(again, null).toPath());
        ((Spinner) form.findViewById(R.id.spnrDepartment)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) form.findViewById(R.id.spnrSubject)).setSelection(1);
        ((EditText) form.findViewById(R.id.etMessage)).setText("Photo attached");
        form.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Your Support Ticket has been created successfully.".equals(toast()));
        assertArrayEquals(photo, stored(server.server().db().getJSONArray("tickets").getJSONObject(2).getJSONObject("attachments").getString("2")));
    }

    @Test
    public void recreatedReplyKeepsItsAttachmentsAndTheCameraPhoto() throws Exception {
        SupportTicket ticket = open(support(loginAsAuditor()), 0, 0);
        ((ViewGroup) ticket.findViewById(R.id.llReplyButton)).getChildAt(0).performClick();
        SupportReply reply = next(ticket, SupportReply.class);
        reply.findViewById(R.id.btnGallery).performClick();
        pick(reply, new Intent().putStringArrayListExtra("Pictures", new ArrayList<>(Arrays.asList(file("log.txt").getPath()))));
        reply.findViewById(R.id.btnCamera).performClick();
        // As with the form: the gallery file and the pending camera path must survive recreation
        // of a reply.
        SupportReply again = recreate(reply);
        assertEquals("log.txt", text(((ViewGroup) again.findViewById(R.id.llAttachments)).getChildAt(0), R.id.tvFileName));
        byte[] photo = Files.readAllBytes(pick(again, null).toPath());
        ((EditText) again.findViewById(R.id.etMessage)).setText("Photo attached");
        again.saveReply(null);
        waitFor(again::isFinishing);
        // The reply is the second history entry of the first ticket in the server's list.
        assertArrayEquals(photo, stored(server.server().db().getJSONArray("tickets").getJSONObject(0).getJSONArray("history").getJSONObject(1).getJSONObject("Attachments").getString("2")));
    }

    @Test
    public void formsCheckTheirFields() throws Exception {
        Support support = support(loginAsAuditor());
        View form = tab(support, 2).getView();
        form.findViewById(R.id.btnSave).performClick();
        // Checks run in order: department, then subject, then message; each failure shows its
        // toast and stops before posting.
        assertEquals("Please select the Categroy.", toast());
        ((Spinner) form.findViewById(R.id.spnrDepartment)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select the Sub Category.", toast());
        ((Spinner) form.findViewById(R.id.spnrSubject)).setSelection(1);
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter your Message Details.", toast());

        SupportTicket ticket = open(support, 0, 0);
        ((ViewGroup) ticket.findViewById(R.id.llReplyButton)).getChildAt(0).performClick();
        // An empty reply is refused too, and the server still holds only the two seed tickets.
        next(ticket, SupportReply.class).saveReply(null);
        assertEquals("Please enter your Message.", toast());
        assertEquals(2, server.server().db().getJSONArray("tickets").length());
    }

    /** The footer's support icon; answers the Support screen once its three tabs are there. */
    static Support support(Activity from) {
        from.findViewById(R.id.ivSupport).performClick();
        Support support = next(from, Support.class);
        // Waits until the form in tab 2 has a view, since callers use it at once.
        waitFor(() -> tab(support, 2) != null && tab(support, 2).getView() != null);
        return support;
    }

    static Fragment tab(Support support, int position) {
        // Looks up a tab's fragment by the tag it was added under, which ends in its position.
        return support.getSupportFragmentManager().findFragmentByTag("android:switcher:2131297282:" + position);
    }

    static ListView tickets(Support support, int position) {
        return tab(support, position).getView().findViewById(R.id.lvTickets);
    }

    static View row(Support support, int position, int row) {
        // Idling first lets the list lay out its rows; getChildAt only returns rows currently on
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return tickets(support, position).getChildAt(row);
    }

    /** Opens a ticket with its row's arrow; answers the ticket screen once filled. */
    static SupportTicket open(Support support, int position, int row) {
        row(support, position, row).findViewById(R.id.ivArrow).performClick();
        SupportTicket ticket = next(support, SupportTicket.class);
        // The ticket id text stays empty until the ticket's data has loaded.
        waitFor(() -> text(ticket, R.id.tvTicketId).length() > 0);
        return ticket;
    }

    /**
     * Hands the screen the result of the picker it started: FilePicker's or GalleryImages' choice, or
     * for the camera (result null) a photo written where it was asked; answers that photo.
     */
    static File pick(Activity screen, Intent result) throws Exception {
        // Pops the intent the screen started; only the camera's intent carries EXTRA_OUTPUT, whose
        // last path segment names the photo. That photo is written under quonda before the result
        // is delivered, so the screen finds it. Idling runs the UI work the result posts; for
        // FilePicker or gallery results the method answers null.
        Intent started = shadowOf(screen).getNextStartedActivity();
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = output == null ? null : file("quonda/" + output.getLastPathSegment());
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    /** The screen as the system makes it again from its saved state, after a rotation or while the camera app had the device. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T screen) {
        // The state saved by the old instance is passed to setup, so a new instance built with the
        // same intent gets it in onCreate and onRestoreInstanceState.
        Bundle state = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        return Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state).get();
    }

    /** The bytes the stand-in server serves for a stored attachment. */
    static byte[] stored(String key) throws Exception {
        try (InputStream in = new URL(attachments() + key).openStream()) {
            return in.readAllBytes();
        }
    }

    static String attachments() {
        // Swaps the /app/ segment of the support base for /content/attachments/, giving the prefix
        // that stored attachment keys are appended to.
        return System.getProperty("api.support").replace("/app/", "/content/attachments/");
    }

    static File file(String name) throws Exception {
        // Creates or overwrites the file under external storage, parents included, with the text
        // content of plus its name, e.g. content of log.txt, so each file's bytes differ.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("content of " + name).getBytes());
        return f;
    }

}
