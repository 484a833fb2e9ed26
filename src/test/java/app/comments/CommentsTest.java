/*
 * Robolectric tests of the comments shown in a landscape card. Before each test, local comments
 * and showcase servers are started and their addresses are put into system properties; the token
 * server is started once for the whole class. Each test opens LandscapeCardActivity for a
 * landscape id and polls the main looper with await until the list, buttons or server reach the
 * expected state. post drives the editor and answers any sign-in activity with a result, and the
 * view model is read directly to check each comment's delete and report flags.
 */
package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import commento.web.CommentoWebClient;
import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.lib.model.server.LandscapeServer;
import yo.stubs.server.CommentsServerStub;
import yo.stubs.server.GoogleTokenServerStub;
import yo.stubs.server.ShowcaseServerStub;

/** Comments on a landscape, in its card. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * Shared by all tests: it is started before the first test and stopped after the last.
     */
    private static GoogleTokenServerStub tokenServer;
    private CommentsServerStub server;
    private ShowcaseServerStub showcaseServer;
    private ActivityController<LandscapeCardActivity> controller;

    @BeforeClass
    public static void startTokenServer() {
        // The token URL and the account are set once, before any card opens, so every test sees
        // the same values.
        tokenServer = GoogleTokenServerStub.start();
        System.setProperty("google.token.url", tokenServer.getUrl());
        System.setProperty("google.account", "ann@example.com");
    }

    @AfterClass
    public static void stopTokenServer() {
        tokenServer.stop();
    }

    @Before
    public void startServer() {
        // the view models of this test's application, not of the first test's
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        server = CommentsServerStub.start();
        System.setProperty("comments.server.url", server.getUrl());
        showcaseServer = ShowcaseServerStub.start();
        // replaceAll strips a single trailing slash, so an address that ends in "/" is stored
        // without it.
        System.setProperty("landscape.server.url", showcaseServer.getUrl().replaceAll("/$", ""));
    }

    @After
    public void finish() {
        // controller stays null in a test that never opens a card, such as the comment-tree test.
        if (controller != null) controller.close();
        server.stop();
        showcaseServer.stop();
    }

    /**
     * Polls the condition for up to 10 seconds of real time. Each round idles the main looper for
     * 20 ms of virtual time, so posted and delayed UI work runs, and then sleeps 10 ms, so
     * background threads can make progress. When the deadline passes, the assertion fails with
     * "timed out".
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception instead of being
                // swallowed.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The card of a landscape of the landscape server. */
    private LandscapeCardActivity open(String landscapeId) {
        // The landscape id is resolved to a photo-landscape URL, and a location name is added as
        // the second extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class)
                .putExtra(LandscapeCardActivity.EXTRA_LANDSCAPE_ID, LandscapeServer.resolvePhotoLandscapeUrl(landscapeId))
                .putExtra(LandscapeCardActivity.EXTRA_LOCATION_NAME, "London");
        // setup() takes the activity through its creation and resume steps; the controller is kept
        // so that finish can close it.
        controller = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup();
        return controller.get();
    }

    private static Button logout(Activity card) {
        return card.findViewById(R.id.logout);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.comments);
    }

    /** The rows' "author: text" once the list shows n rows. */
    private static String rows(Activity activity, int n) {
        RecyclerView list = list(activity);
        // Waits until the adapter is set and exactly n row views are laid out; a list that settles
        // at any other count times out.
        await(() -> list.getAdapter() != null && list.getChildCount() == n);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.name);
            // A row that has no name view prints its text only. A row that is itself a TextView,
            // such as the empty-list row, uses its own text; every other row reads its message
            // view. For example, an empty landscape gives "No comments yet\n".
            text.append(name == null ? "" : name.getText() + ": ").append(row instanceof TextView
                    ? ((TextView) row).getText() : ((TextView) row.findViewById(R.id.message)).getText()).append('\n');
        }
        return text.toString();
    }

    private static View actions(Activity activity, int row) {
        return list(activity).getChildAt(row).findViewById(R.id.button);
    }

    private static CommentsViewModel viewModel(Activity activity) {
        // Scoped to the activity, so this is the same view model that the card's UI uses.
        return ViewModelProviders.of((AppCompatActivity) activity).get(CommentsViewModel.class);
    }

    private static Fragment editor(Activity activity) {
        // Walks the fragment tree from the activity's first fragment to the comments fragment and
        // then to the editor fragment; any missing level throws.
        Fragment card = ((AppCompatActivity) activity).getSupportFragmentManager().getFragments().get(0);
        Fragment comments = card.getChildFragmentManager().findFragmentById(R.id.comment_fragment);
        return comments.getChildFragmentManager().findFragmentById(R.id.comment_edit_fragment);
    }

    /** Types the text and taps send; signed out, the stand-in's sign-in screen answers. */
    private static void post(Activity activity, String text) {
        View editor = editor(activity).requireView();
        ((EditText) editor.findViewById(R.id.editor)).setText(text);
        editor.findViewById(R.id.button).performClick();
        // getNextStartedActivityForResult consumes the started entry. When sending started a
        // sign-in activity, RESULT_OK is returned with that same intent so the post can go on.
        // When nothing was started, because the user is signed in or the text is blank, nothing is
        // answered.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        if (signIn != null) shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
    }

    @Test
    public void listsCommentsOldestFirstWithAuthorAndText() {
        LandscapeCardActivity activity = open("101");
        assertEquals("Ann Walker: My favourite for rainy days.\n"
                + "Bruno Costa: The lake looks frozen in the morning light.\n", rows(activity, 2));
        // signed out: every comment offers Report only
        assertEquals(View.VISIBLE, actions(activity, 0).getVisibility());
        // The view model's flags match the UI: while signed out, the first comment cannot be
        // deleted.
        assertFalse(viewModel(activity).getCommentItems().getValue().get(0).getSyncFlags().getDeletable());
        assertEquals(View.GONE, logout(activity).getVisibility());
    }

    @Test
    public void emptyLandscapeShowsTheEmptyRow() {
        // Landscape 999 yields the single empty row.
        assertEquals("No comments yet\n", rows(open("999"), 1));
    }

    @Test
    public void serverDownShowsRetryWhichLoadsAgain() {
        // An address that cannot be reached makes the first load fail and show Retry.
        System.setProperty("comments.server.url", "http://127.0.0.1:1/");
        LandscapeCardActivity activity = open("102");
        Button retry = activity.findViewById(R.id.retry);
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Retry", retry.getText());
        // The working server is restored before the tap, so the retry loads the real comment.
        System.setProperty("comments.server.url", server.getUrl());
        retry.performClick();
        assertEquals("Chen Li: Great ridge at sunset.\n", rows(activity, 1));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void typingWhileSignedOutSignsInThenPosts() {
        LandscapeCardActivity activity = open("102");
        rows(activity, 1);
        View send = editor(activity).requireView().findViewById(R.id.button);
        // Send starts disabled while the editor is empty.
        assertFalse(send.isEnabled());
        // an empty comment is not sent
        post(activity, "   ");
        assertFalse(send.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        post(activity, "Lovely colours");
        // The new comment is appended after the older one, under the signed-in account's name.
        assertEquals("Chen Li: Great ridge at sunset.\nAnn Walker: Lovely colours\n", rows(activity, 2));
        assertEquals(View.VISIBLE, logout(activity).getVisibility());
        List<UserProfile> items = viewModel(activity).getCommentItems().getValue();
        // After sign-in only the account's own comment is deletable.
        assertTrue(items.get(1).getSyncFlags().getDeletable());
        assertFalse(items.get(0).getSyncFlags().getDeletable());
        // the comment is on the server
        assertEquals("Lovely colours", new CommentoWebClient().listComments("anonymous", "/l/102").getComments().get(1).getMarkdown());
    }

    @Test
    public void signedInUserDeletesOwnCommentAndReportsOthers() {
        LandscapeCardActivity activity = open("101");
        rows(activity, 2);
        post(activity, "Morning walk here");
        rows(activity, 3);
        List<UserProfile> items = viewModel(activity).getCommentItems().getValue();
        // own comments offer Delete only, others' Report only
        assertTrue(items.get(0).getSyncFlags().getDeletable() && !items.get(0).getSyncFlags().getReportable());
        assertTrue(!items.get(1).getSyncFlags().getDeletable() && items.get(1).getSyncFlags().getReportable());
        // Opens the row's action menu. The menu's choice is then made through selectComment, and
        // the confirmation dialog comes from the shadow's latest dialog.
        actions(activity, 0).performClick();

        // Delete (the menu selects the row), confirmed in the dialog
        viewModel(activity).selectComment(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Bruno Costa: The lake looks frozen in the morning light.\nAnn Walker: Morning walk here\n", rows(activity, 2));
        // The server still lists the deleted comment, flagged, so the test polls its deleted flag,
        // not a count.
        await(() -> new CommentoWebClient().listComments("anonymous", "/l/101").getComments().get(3).getDeleted());

        // Report mails the quoted text, the link and the author
        viewModel(activity).reportComment(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Bad comment", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the quoted text, a blank line, the landscape page link with the comment's
        // hex id as anchor, a blank line, and the author line.
        assertEquals("\"The lake looks frozen in the morning light.\"\n\nhttp://landscape.skyapp.example/l/101#commento-e101\n\nAuthor: Bruno Costa\n\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logoutSignsOutAndOwnCommentsLoseTheirActions() {
        LandscapeCardActivity activity = open("102");
        rows(activity, 1);
        post(activity, "Nice");
        rows(activity, 2);
        assertEquals(View.VISIBLE, actions(activity, 1).getVisibility());

        logout(activity).performClick();
        // Logging out is waited for, because the Logout button hides only once sign-out completes.
        await(() -> logout(activity).getVisibility() == View.GONE);
        assertFalse(CommentsRepository.INSTANCE.isSignedIn());
        // The own comment's action button hides, while the other author's row keeps its button.
        await(() -> actions(activity, 1).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, actions(activity, 0).getVisibility());
    }

    @Test
    public void commentTreeDropsDeletedOrdersOldestFirstAndAttachesReplies() {
        // Calls the repository directly without any activity; the context must be set before
        // requestComments.
        CommentsRepository.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        List<UserProfile> tree = CommentsRepository.INSTANCE.requestComments("101");
        // Deleted comments are dropped, leaving two top-level comments ordered oldest first.
        assertEquals(2, tree.size());
        assertEquals("e104", tree.get(0).getCommentHex());
        assertEquals("e101", tree.get(1).getCommentHex());
        assertEquals(0, tree.get(0).getReplies().size());
        // The reply sits under its parent's replies and not in the top-level list.
        assertEquals(1, tree.get(1).getReplies().size());
        assertEquals("Ann Walker", tree.get(1).getReplies().get(0).getName());
        assertEquals("It is, until about ten.", tree.get(1).getReplies().get(0).getText().toString());
    }
}
